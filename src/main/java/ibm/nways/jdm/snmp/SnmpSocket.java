/*
 * Runs one shared UDP socket and a receive thread that carry SNMP requests and match replies back
 * to their senders. getSocket must be called for a host before send, because it starts the thread
 * and creates that host's pending table in hosts. send registers a PendingResponse under its id
 * and schedules a timer, then transmits. The run loop decodes each reply, removes the matching
 * entry, cancels its timer and calls handleResponse. wakeUp resends with a doubled timeout until
 * retries run out and then delivers a status 100 reply, while closedSession flushes a closed
 * session's entries with status 102; all pending-table access is synchronized on the single
 * instance.
 */
package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OctetString;
import ibm.nways.jdm.common.Queue;
import ibm.nways.jdm.common.Timer;
import ibm.nways.jdm.common.TimerService;
import ibm.nways.jdm.common.Wakeable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Category;

//--------------------------------------------------------------
class SnmpSocket extends Thread implements Wakeable{

   static final Category log = Category.getInstance(SnmpSocket.class.getName());

   /**
    * Static, so every session sends and receives through this one socket; it stays null when the
    * constructor fails to open it.
    */
   private static DatagramSocket sock;
   /**
    * Set only by run once the socket exists; isReady reports it.
    */
   private boolean started = false;

   /**
    *   this is used to shutdown the socket thread.
    */
   
   private static boolean running;

   /**
    *  static data.  SnmpSocket is a singleton class.
    */

   private static SnmpSocket socket = null;                     
   /**
    * Maps a host's IP address string to a Hashtable of Integer request or message id to
    * PendingResponse.
    */
   private static Hashtable hosts = new Hashtable();

    /**
     * Clearing running before closing matters: the close makes the blocked receive throw, and run
     * then returns without printing an error. Nulling the instance lets the next getSocket build a
     * fresh thread and socket.
     */
    protected static void closeSocket() {
        running = false;
        sock.close();
        socket = null;
    } //..............................................................


   /**
    * Creates and starts the thread on first use, then waits for run's notifyAll so callers do not
    * send before the receive loop is up. Later calls wait the same way while the socket exists but
    * the loop is not yet running.
    */
   protected static SnmpSocket getSocket(String hostname)
       throws SnmpUnknownHostException, SnmpSocketException {

      if (socket == null) {
         if (log.isDebugEnabled())
            log.debug("Starting new socket thread");

         socket = new SnmpSocket(null);
         socket.start();

         if (log.isDebugEnabled())
            log.debug("Waiting on Socket");

         try {
            synchronized (socket) {
               if (!running && sock != null)
                  socket.wait();
            }
        } catch (InterruptedException e) {
            log.error("Caught exception waiting on socket thread:" + e);
        }
      } else {
         synchronized (socket) {
            if (!running && sock != null) {
              try {
               socket.wait();
              } catch (InterruptedException e) {}
            }
         }
      }

      // Associate a table of pending responses with the host
      try {
         // The table is keyed by the resolved address string, the same form run gets from
         // getHostAddress on a reply. If resolution fails, the exception is only printed and no
         // table is created for this host.
         String ipAddress = InetAddress.getByName(hostname).getHostAddress();
         if (hosts.get(ipAddress) == null) {
            hosts.put(ipAddress, new Hashtable());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return socket;

   }  //........................................................

   //
   // No-op user tracking; the shared socket always reports itself in use
   //

   public synchronized void addUser() {
   }
   public synchronized void removeUser() {
   }
   /**
    * Always true, so the shared socket is never released through user counting.
    */
   public synchronized boolean inUse() {
      return true;
   }

   //
   // Constructor
   //

   protected SnmpSocket (InetAddress localIpAddr) throws SnmpSocketException {
      // sock and running are static, so building the instance resets the shared state; the
      // localIpAddr argument is not used.
      running = false;

      try {
         sock = new DatagramSocket();
         // Integer.MAX_VALUE milliseconds is about 24.8 days; when it expires, run catches the
         // InterruptedIOException and keeps listening.
         sock.setSoTimeout(Integer.MAX_VALUE);
      } catch (Exception e) {
         // With no socket, run returns at once and started stays false, so isReady reports false.
         sock = null;
         started = false;
         log.error("Caught exception creating socket in constructor:" + e);
      }

   } //....................................................................


   protected boolean isReady() {
      return started;
   } //....................................................................


   protected InetAddress getIpAddress() {
      return null;
   }  //......................................................................

   /**
     * Receives responses until stopped; exits the thread on a receive error.
     */
   public void run() {

     DatagramPacket replyPacket = null;
     setName("SnmpReceive ");

      /* ... check if the socket was succesfully created */

      if (sock == null) {
         // Returning here leaves running false.
         return;
      }

      // One 32K buffer is shared by every receive, so each reply's bytes are overwritten by the
      // next datagram.
      byte[] buf = new byte[32 * 1024]; //32K buffer

      started = true;
      running = true;

      // Wakes a getSocket caller waiting on this instance now that running is true.
      synchronized(this) {
        notifyAll();
      }

      /* Loop receiving PDUs, and delivering them to the session */

      while (running) {

        // A fresh packet each pass resets the usable length to the whole buffer, because receive
        // shrinks a packet's length to the size of the last datagram.
        replyPacket = new DatagramPacket(buf, buf.length);

	try {
           sock.receive(replyPacket);

	   byte[] data = replyPacket.getData();

           // A datagram whose first byte is 0 and that comes from a loopback or local-interface
           // address acts as a stop request. The socket is closed and the loop condition ends the
           // thread.
           if (0 == data[0] && isLocalSender(replyPacket.getAddress())) {
              if (log.isDebugEnabled())
                  log.debug("Recieved special packet telling snmpsocket to stop");
              synchronized(this) {
                 running = false;
                 sock.close();
              }
              continue;
           }

	   String IPaddrString = replyPacket.getAddress().getHostAddress();
           Hashtable pending = (Hashtable) hosts.get(IPaddrString);
           // Replies from hosts that never went through getSocket are dumped to the console and
           // dropped.
           if (pending == null) {
              try {
                 if (IPaddrString != null)
                    System.out.println("No pending queue for host " + IPaddrString);
                 else
                    System.out.println("Packet received - returned null for getHostAddress()");
                    
                 if (data != null) {
                    // Only the received length is copied, so stale bytes from earlier, longer
                    // datagrams in the shared buffer are left out of the dump.
                    byte recBuf[] = new byte[replyPacket.getLength()];
                    System.arraycopy(data, 0, recBuf, 0, recBuf.length);
                    OctetString packet = new OctetString(recBuf);
                    System.err.println("packet was: " + packet);
                 }
              } catch (Throwable t) {
                 t.printStackTrace();
              }
              continue;
            }

            SnmpPDU responsePDU = null;

            int   messageId     = 0;
            Integer messageIdObj = null;
            byte   type         = 0;

            /**
             * Create the response pdu. The message version is the value
             * byte of the version field, right after the sequence header.
             */

            try {
               // Skips the outer tag byte, the length field measured by SnmpBERlength.size, and
               // the version field's own tag and length bytes. For example, if size returns 1, the
               // index is 1 + 1 + 2 = 4.
               type = data[1 + SnmpBERlength.size(data, 1) + 2];
               switch (type) {
                  case 0: responsePDU = new SnmpPDU(data,
                                                    replyPacket.getLength());
                          break;
                  case 1: responsePDU = new SnmpV2PDU(data,
                                                      replyPacket.getLength());
                          break;
                  case 3: // v3 response
                          // Version 3 messages are decoded by the owning session, so the pending
                          // entry is looked up by message id before decoding. If no entry exists,
                          // responsePDU stays null and the reply is dropped.
                          messageId = SnmpPDU.getMessageId(data);
                          messageIdObj = new Integer(messageId);
                          PendingResponse pendingSession = null;
                          synchronized (this) {
                             pendingSession = (PendingResponse) pending.get(messageIdObj);
                          }
                          if (pendingSession != null)
                             try {
                                responsePDU =
                                    pendingSession.session.decodeMessage(data, replyPacket.getLength());
                             } catch (Exception e) {
                                // A message that fails to decode still completes the request, as
                                // an empty PDU with status 103.
                                responsePDU = pendingSession.session.makePDU();
                                responsePDU.errorStatus = 103; // decode failed
                             }
                          break;
            
                  // Any other version byte goes to the same dump-and-skip path as a parse failure.
                  default: throw new Exception();
               }
            } catch (Exception e) {
               try {
                  System.out.println("Received some kind of bad response.");
                  System.out.println("Length of response is:" +
                                                         replyPacket.getLength());
                  byte recBuf[] = new byte[replyPacket.getLength()];
                  System.arraycopy(data, 0, recBuf, 0, recBuf.length);
                  OctetString packet = new OctetString(recBuf);
                  System.err.println(
                               "Unable to decode the following PDU: " + packet);
                  // Each dump path continues the loop, so a bad datagram never reaches the
                  // matching code.
                  continue;
               } catch (Exception e2) {
                  System.out.println("Received some kind of bad response " +
                                     "which could not not be dumped.");
                  e2.printStackTrace();
                  continue;
               }
            }

            //
            // Now lets search through our data structure for finding out the
            // pending requests.
            //
             
            PendingResponse ps = null;
            // Removing the entry claims the reply. wakeUp and closedSession skip ids that are no
            // longer in the table, so a request is completed only once, and a late or duplicate
            // reply finds nothing.
            if (responsePDU != null) {
               if (type == 3) {
                  synchronized(this) {
                     ps = (PendingResponse) pending.remove(messageIdObj);
                  }
               } else {
                  // For versions 1 and 2 the request id inside the decoded PDU is the key, the one
                  // send stored.
                  messageIdObj = new Integer(responsePDU.requestId);
                  synchronized(this) {
                     ps = (PendingResponse) pending.remove(messageIdObj);
                  }
               }
            }

         //
         // If the request is still pending, cancel its timer and pass the
         // response on.
         //

         if (ps != null) {

               if (log.isDebugEnabled())
                  log.debug("The request has not timed out yet. " +
                                     "Cancel the timer and pass the response to the requester");
               // Cancel the timer 
               TimerService.cancelWakeUp(ps.timer);

               // handler for too big error
               if (responsePDU.errorStatus == 1)
               {
                  PrintStream fTrace = SnmpV1API.getTraceFile();
                  if (fTrace != null)
                     fTrace.println("SnmpSocket:Too Big handler invoked: " + responsePDU.toString());
                  toobighandler tbHandler = new toobighandler(ps);
                  SnmpV1API.threadpool.run(tbHandler);
               } else {

                  // Calculate the time it took for the response to arrive.
                  int responseTime = (int) (System.currentTimeMillis() - ps.sendTime);
                  ps.session.stats.incrReceives(responseTime, responsePDU.varBindListSize());
                  SnmpV1API.getSnmpStats().incrReceives(responseTime, responsePDU.varBindListSize());

                  // The requester's correlator replaces whatever the decoded PDU carried, so
                  // callers can match the reply to their request.
                  responsePDU.correlator = ps.correlator;
                  PrintStream fTrace = SnmpV1API.getTraceFile();
                  if (fTrace != null) {
                     Date currentDate = new Date(System.currentTimeMillis());
                     fTrace.println("<== Response from " + ps.session.currentHostname + " received at " +
                                     currentDate + ", by " + Thread.currentThread() + "\n" +
                               responsePDU);
                  }
   
                  ps.handleResponse(responsePDU);
               }
            }
            if (log.isDebugEnabled())
               log.debug("The request has already timed out, or we've recieved a duplicate. Just ignore it");

      } catch (InterruptedIOException e) {
         // Receive timed out; keep listening
      } catch (IOException e) {
         // Any other I/O error ends the thread. The message is printed only while running, so a
         // shutdown through closeSocket or a stop packet stays silent.
         if (running)
            System.err.println("SnmpSocket::run - error on receive - " + e.toString());
         return;
      }

   } //......................................................................
   }


        protected DatagramPacket encodeThePDU(SnmpSession s, SnmpPDU pdu, boolean poll) {
      
      DatagramPacket pack = null;
      // Community-string sessions get the set community for operation 3 and the get community for
      // every other operation.
      if (s.securityInfo instanceof SessionInfoCommString)
      {
         if (pdu.operation != 3){ // not a set request
            pdu.communityString =(((SessionInfoCommString)s.securityInfo).getCommunityNameOctet);
         } else {
             pdu.communityString =(((SessionInfoCommString)s.securityInfo).setCommunityNameOctet);
         }
      }

             // Ids are assigned and the PDU encoded only while the receive loop runs. Otherwise,
             // or when encoding throws, the method returns null.
             if (running) {
        
         if (poll) {
            pdu.requestId = RequestId.newPollId();
         } else {
            pdu.requestId =  RequestId.newRequestId();
         }

         //
         // Create the ASN.1 encoded request packet.
         //
    
          try {
            byte[] encode = pdu.encode(s.securityInfo);
            pack = new DatagramPacket(encode, 
                                         encode.length,
                                         s.getInetAddress(),
                                         s.remotePort);
        
          } catch (SnmpEncodeException e) {
        
                 e.printStackTrace();
          }
      } 
          return pack;
    }


        /**
         * Every path ends with either a sent, registered request or a synthesized reply handed to
         * the PendingResponse. success turns false only on a failed encode, a closed session or a
         * stopped loop, or a send error. The transmit-state and switching cases deliver status 100
         * but still return true.
         */
        protected boolean send(SnmpSession s, SnmpPDU pdu, Queue outstandingQueue,
                               Snmp_callback callback, Object userData,
                                                               boolean allowWhileSwitching) {
                                        SnmpPDU replypdu = null;
                                        PendingResponse replypdu_state = new PendingResponse(s, 0, s.retries,s.timeout, null, pdu.correlator,  outstandingQueue, callback, userData);
                    boolean success = true;

        // transmit_state 1 fails the request at once with status 100; the trace below reports it
        // as a timeout without transmit.
        if (s.transmit_state == 1) {
                                replypdu = replypdu_state.session.makePDU();
                                replypdu.errorStatus = 100;
        } else if ( s.isSwitching() && (allowWhileSwitching==false)) {
              replypdu = replypdu_state.session.makePDU();
              replypdu.errorStatus = 100;
        } else {
          DatagramPacket pack =  encodeThePDU(s, pdu, false);

          // Status 101 means encoding produced no packet while everything was open. Status 102
          // covers a stopped receive loop or a closed session.
          if ((pack == null) || (!running) || (s.closed)) {
              replypdu = replypdu_state.session.makePDU();
              // While the session is open, no packet means the request failed to encode.
              replypdu.errorStatus = (running && !s.closed) ? 101 : 102; // send failed : session closed
              success = false;
          } else {

            // The encoded packet is kept so wakeUp can resend the same bytes on retry.
            replypdu_state.pack = pack;// store with session
            replypdu_state.reqID = pdu.getCorrelatorValue();
                Integer messageIdObj = new Integer(replypdu_state.reqID);
            Hashtable pending;
            Timer t;

                        // The entry and its timer are registered under the lock before the packet
                        // goes out, so a reply that arrives at once still finds its entry. The
                        // timer field is also set before the receive thread can try to cancel it.
                        synchronized(this) {

               // Throws if getSocket was never called for this session's host, since no table
               // exists then.
               pending = (Hashtable) hosts.get(s.getIpAddress());
               pending.put(messageIdObj, replypdu_state);

               t = TimerService.scheduleWakeUp(s.timeout, this, replypdu_state);

               replypdu_state.timer = t;

            }

            try {

               sock.send(pack);

               replypdu_state.session.stats.incrSends(pdu.varBindListSize());
               SnmpV1API.getSnmpStats().incrSends(pdu.varBindListSize());

             } catch (Exception e) {

                // A failed send undoes both the registration and the timer, so only the
                // synthesized 101 reply completes the request.
                e.printStackTrace();

                 synchronized(this) {
                    pending.remove(messageIdObj);
                     TimerService.cancelWakeUp(t);
                 }

                 success = false;
                 // send error since it was not able to get out
                 replypdu = replypdu_state.session.makePDU();
                 replypdu.errorStatus = 101; // send failed

              }
        }
        }

        // A null replypdu means the packet went out, and the reply or timeout will come later
        // through run or wakeUp.
        if (replypdu == null) {
            PrintStream fTrace = SnmpV1API.getTraceFile();
            if (fTrace != null) {
               Date currentDate = new Date(System.currentTimeMillis());
               fTrace.println("==> Sent request to " + s.currentHostname +
                                  " at " +
                                  currentDate + ", by " + Thread.currentThread() + "\n" +
                              pdu);
            }
        } else {
            // The synthesized reply carries the request's id and correlator and is stamped with
            // operation 2, so the requester handles it like a reply from the agent.
            replypdu.requestId  = pdu.requestId;
            replypdu.operation  = 2;
            replypdu.correlator = pdu.correlator;

            PrintStream fTrace = SnmpV1API.getTraceFile();
            if (fTrace != null) {
               Date currentDate = new Date(System.currentTimeMillis());
               String reason = "send error";
               if (replypdu.errorStatus == 102)
                  reason = "closed session";
               else if (s.transmit_state == 1)
                  reason = "timeoout without transmit to clear messages";
               fTrace.println("Send failed to " + s.currentHostname +
                                  " at " + currentDate +
                                  ", by " + Thread.currentThread() + " due to " +
                                  reason + "\n" +
                             pdu);
            }

            replypdu_state.handleResponse(replypdu);
        }

        return success;
    }

        /**
         * Resends a packet that was already encoded. A fresh poll id is written into its bytes
         * instead of encoding the PDU again; the outcome rules match the other send, except that
         * switching always blocks.
         */
        protected boolean send(SnmpSession s, SnmpPDU pdu, DatagramPacket pack, Queue outstandingQueue,
                               Snmp_callback callback, Object userData) {
                                        SnmpPDU replypdu = null;
                                        PendingResponse replypdu_state = new PendingResponse(s, 0, s.retries,s.timeout, null, pdu.correlator,  outstandingQueue, callback, userData);

        boolean success = true;
        int reqID = RequestId.newPollId();

        if (s.transmit_state == 1) {
                                replypdu = replypdu_state.session.makePDU();
                                replypdu.errorStatus = 100;
        } else if (s.isSwitching()) {
              replypdu = replypdu_state.session.makePDU();
              replypdu.errorStatus = 100;
        } else {
          replypdu_state.pack = pack;// store with session
          replypdu_state.reqID = reqID;
          // The PDU's request id is updated too, so the PDU and the packet agree when they are
          // traced or used in a synthesized reply.
          pdu.requestId = reqID;
        if (pack == null || (!running) || (s.closed)) {
          replypdu = replypdu_state.session.makePDU();
          replypdu.errorStatus = (running && !s.closed) ? 101 : 102; // send failed : session closed
          success = false;
          } else {
           // patch the new request id into the already encoded packet
           byte[] packetData = pack.getData();
           // requestIdPos must point at four bytes reserved for the id. The id is written
           // big-endian, so 0x01020304 becomes the bytes 01 02 03 04 from that position on.
           int pos = pdu.requestIdPos;
           packetData[pos++] = (byte) ((reqID >> 24) & 0xFF);
           packetData[pos++] = (byte) ((reqID >> 16) & 0xFF);
           packetData[pos++] = (byte) ((reqID >> 8) & 0xFF);
           packetData[pos++] = (byte) ((reqID) & 0xFF);


            // The table key here is the correlator value, while reqID holds the new poll id.
            Integer messageIdObj = new Integer(pdu.getCorrelatorValue());
            Hashtable pending;
            Timer t;

            synchronized(this) {
               pending = (Hashtable) hosts.get(s.getIpAddress());
               pending.put(messageIdObj, replypdu_state);
               t = TimerService.scheduleWakeUp(s.timeout, this, replypdu_state);
               replypdu_state.timer = t;
               t.setCanRunOnTimerThread();
            }

            try {

               sock.send(pack);

               replypdu_state.session.stats.incrSends(pdu.varBindListSize());
               SnmpV1API.getSnmpStats().incrSends(pdu.varBindListSize());

              } catch (IOException e) {

                 synchronized(this) {
                    pending.remove(messageIdObj);
                        TimerService.cancelWakeUp(t);
                 }

                 success = false;
                 // send error since it was not able to get out
         replypdu = replypdu_state.session.makePDU();
                 replypdu.errorStatus = 101; // send failed

              }
        }
        }

        if (replypdu == null) {
            PrintStream fTrace = SnmpV1API.getTraceFile();
            if (fTrace != null) {
               Date currentDate = new Date(System.currentTimeMillis());
               fTrace.println("==> Sent request to " + s.currentHostname +
                                  " at " +
                                  currentDate + ", by " + Thread.currentThread() + "\n" +
                              pdu);
            }
        } else {
            replypdu.requestId  = reqID;
            replypdu.operation  = 2;
            replypdu.correlator = pdu.correlator;

            PrintStream fTrace = SnmpV1API.getTraceFile();
            if (fTrace != null) {
               Date currentDate = new Date(System.currentTimeMillis());
               String reason = "send error";
               if (replypdu.errorStatus == 102)
                  reason = "closed session";
               else if (s.transmit_state == 1)
                  reason = "timeoout without transmit to clear messages";
               fTrace.println("Send failed to " + s.currentHostname +
                                  " at " + currentDate +
                                  ", by " + Thread.currentThread() + " due to " +
                                  reason + "\n" +
                              pdu);
            }

            replypdu_state.handleResponse(replypdu);
        }

        return success;
    }


    /**
     * Timer callback for one PendingResponse, run when its timeout passes with no reply. It
     * resends while retries remain and otherwise completes the request with a timeout reply.
     */
    public void wakeUp(Object param) {
            SnmpPDU replypdu = null;
        PendingResponse replypdu_state = (PendingResponse) param;

        boolean removeIt = false;
        boolean retry = false;

        Timer t = null;
        Integer messageIdObj = new Integer(replypdu_state.reqID);
        Hashtable pending;

        synchronized(this) {
               pending = (Hashtable) hosts.get(replypdu_state.session.getIpAddress());
           // A missing entry means a reply, a send error or a closed session already completed the
           // request, so both flags stay false and nothing else happens.
           if (pending.containsKey(messageIdObj)) {
              removeIt = true;

              // The timeout doubles on each retry. With timeout 1000 and retries 2, the first
              // expiry resends with 2000 and the second with 4000, and the third drops retries to
              // -1, removes the entry and times the request out.
              if (--replypdu_state.retries < 0) {
                 pending.remove(messageIdObj);
              } else {
                retry = true;
                         replypdu_state.timeout += replypdu_state.timeout;
                    t = TimerService.scheduleWakeUp(replypdu_state.timeout, this, replypdu_state);
                    replypdu_state.timer = t;
              }
           }
        }

        if (retry) {
           try {
              // Sent outside the lock so socket I/O does not block the receive thread's table
              // access.
              sock.send(replypdu_state.pack);
              // Only if this doesn't generate an exception is this counted.
              replypdu_state.session.stats.incrRetries();
              SnmpV1API.getSnmpStats().incrRetries();
        } catch (IOException e) {
                    synchronized(this) {
                       pending.remove(messageIdObj);
                   TimerService.cancelWakeUp(t);
                    }
            // A failed resend is treated as retries being used up, so the block below delivers a
            // timeout reply at once.
            replypdu_state.retries = -1;
         }
        }

        if (removeIt) {
           if (replypdu_state.retries < 0) {
              // The timeout reply counts as a receive with zero variable bindings and the full
              // elapsed time, both for the session and for the global statistics.
              replypdu = replypdu_state.session.makePDU();
              // Timeout
                replypdu.errorStatus = 100;

              replypdu.operation  = 2;
              replypdu.requestId  = replypdu_state.reqID;
              replypdu.correlator = replypdu_state.correlator;
              int responseTime = (int)
                     (System.currentTimeMillis() - replypdu_state.sendTime);
              replypdu_state.session.stats.incrTimeouts();
              replypdu_state.session.stats.incrReceives(responseTime, 0);
              SnmpV1API.getSnmpStats().incrTimeouts();
              SnmpV1API.getSnmpStats().incrReceives(responseTime, 0);

              PrintStream fTrace = SnmpV1API.getTraceFile();
              if (fTrace != null) {
                 Date currentDate = new Date(System.currentTimeMillis());
                 fTrace.println("<== Response " + replypdu_state.reqID +
                                    " from " + replypdu_state.session.currentHostname +
                                    " timed out at " + currentDate +
                                    ", by " + Thread.currentThread());
              }
              replypdu_state.handleResponse(replypdu);

              } else {
              PrintStream fTrace = SnmpV1API.getTraceFile();
              if (fTrace != null) {
                 Date currentDate = new Date(System.currentTimeMillis());
                 // The timeout printed is halved to undo the doubling above, giving the interval
                 // that just expired.
                 fTrace.println("<== Response " + replypdu_state.reqID +
                                    " from " + replypdu_state.session.currentHostname +
                                    " retrying " + currentDate +
                                    " remaining retries = " + (replypdu_state.retries) +
                                    " out of " + replypdu_state.session.retries +
                                    ", timeout = " + (replypdu_state.timeout/2) +
                                    ", by " + Thread.currentThread());
              }
          }
    }
    }

   /**
    * Completes each pending request that belongs to s with status 102; entries of other sessions
    * on the same host are left alone.
    */
   protected void closedSession(SnmpSession s) {
      Hashtable pending = (Hashtable) hosts.get(s.getIpAddress());

      // Only entries owned by s are removed. Their replies, with status 102, are delivered outside
      // the lock, and the scan repeats until it finds none of s's entries.
      boolean found = true;
      // Each handleResponse runs outside the lock, and the scan starts over after any pass that
      // removed an entry. It stops only when a full pass finds none of s's entries.
      while (found) {
        found = false;
        Enumeration keys = pending.keys();

        while (keys.hasMoreElements()) {
           Integer key = (Integer) keys.nextElement();
           PendingResponse ps = null;

           synchronized(this) {
              ps = (PendingResponse) pending.get(key);
              if (ps != null && ps.session == s) {
                 pending.remove(key);
              } else {
                 ps = null;
              }
           }

           if (ps != null) {
              found = true;
              SnmpPDU r = ps.session.makePDU();

              r.errorStatus = 102; // session closed
              r.requestId = ps.reqID;
              r.operation  = 2;
              r.correlator = ps.correlator;
              ps.handleResponse(r);
           }
        }
      }
   }

    /**
     * True for loopback addresses and for addresses bound to one of this machine's interfaces. A
     * null address or a SocketException from the lookup counts as not local.
     */
    private static boolean isLocalSender(InetAddress addr) {
        if (addr == null)
           return false;
        if (addr.isLoopbackAddress())
           return true;
        try {
           return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
           return false;
        }
    }

    /**
     * Returns 0 when the socket could not be created.
     */
    protected int getLocalPort() {
        int retval = 0;

        if (sock != null)
           retval = sock.getLocalPort();

        return retval;
    }
}
