package ibm.nways.jdm.snmp;

import java.util.Vector;

/**
 * Runs jobs off the caller's thread. A new worker is started when no idle one is left, so a job
 * that waits on another job never holds up the pool.
 */
class ThreadPool implements Runnable {
   private Vector jobs = new Vector();
   private int idle = 0;

   public synchronized void run(Runnable job) {
      jobs.addElement(job);
      if (idle >= jobs.size()) {
         notify();
      } else {
         Thread worker = new Thread(this, "SnmpPool");
         worker.setDaemon(true);
         worker.start();
      }
   }

   // the workers' loop
   public void run() {
      while (true) {
         Runnable job;
         synchronized (this) {
            while (jobs.isEmpty()) {
               idle++;
               try {
                  wait();
               } catch (InterruptedException e) {}
               idle--;
            }
            job = (Runnable) jobs.firstElement();
            jobs.removeElementAt(0);
         }
         job.run();
      }
   }
}
