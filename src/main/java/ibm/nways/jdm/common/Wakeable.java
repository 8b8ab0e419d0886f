package ibm.nways.jdm.common;

/**
 * Something that a TimerService timer wakes up.
 */
public interface Wakeable {
   public void wakeUp(Object param);
}
