/*
 * Runs timed callbacks on one daemon thread, which the first scheduleWakeUp starts. scheduleWakeUp
 * inserts each Timer into the shared static list in time order and notifies the thread. run waits
 * until the head's time comes, removes it and runs it, on the timer thread when
 * setCanRunOnTimerThread was called and on a new thread otherwise. Every access to the list locks
 * the list itself, so scheduling, cancelling and waiting share one monitor.
 */
package ibm.nways.jdm.common;

import java.util.Vector;

/**
 * Calls Wakeable.wakeUp once a timer's time has come, unless the timer was cancelled first.
 */
public class TimerService extends Thread {

   // pending timers, soonest first
   private static Vector timers = new Vector();
   private static TimerService thread = null;

   public static Timer scheduleWakeUp(int ms, Wakeable w, Object param) {
      Timer t = new Timer(System.currentTimeMillis() + ms, w, param);
      synchronized (timers) {
         int i = 0;
         // Timers with equal times go after the ones already there (<=), so timers due together
         // fire in the order they were scheduled.
         while (i < timers.size() && ((Timer) timers.elementAt(i)).when <= t.when)
            i++;
         timers.insertElementAt(t, i);
         if (thread == null) {
            thread = new TimerService();
            thread.setDaemon(true);
            thread.start();
         }
         timers.notify();
      }
      return t;
   }

   public static void cancelWakeUp(Timer t) {
      synchronized (timers) {
         timers.removeElement(t);
      }
   }

   public void run() {
      setName("TimerService");
      while (true) {
         Timer t;
         synchronized (timers) {
            try {
               if (timers.isEmpty()) {
                  timers.wait();
                  continue;
               }
               t = (Timer) timers.firstElement();
               long wait = t.when - System.currentTimeMillis();
               if (wait > 0) {
                  timers.wait(wait);
                  continue;
               }
            } catch (InterruptedException e) {
               continue;
            }
            timers.removeElementAt(0);
         }
         if (t.onTimerThread)
            t.run();
         else
            new Thread(t).start();
      }
   }
}
