package ibm.nways.jdm.common;

/**
 * One wakeup scheduled by TimerService.
 */
public class Timer implements Runnable {
   long when;
   boolean onTimerThread = false;
   private Wakeable wakeable;
   private Object param;

   Timer(long when, Wakeable wakeable, Object param) {
      this.when = when;
      this.wakeable = wakeable;
      this.param = param;
   }

   /**
    * The wakeup is short and may run on the timer thread itself instead of a thread of its own.
    */
   public void setCanRunOnTimerThread() {
      onTimerThread = true;
   }

   public void run() {
      wakeable.wakeUp(param);
   }
}
