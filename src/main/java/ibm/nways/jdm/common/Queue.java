package ibm.nways.jdm.common;

import java.util.Vector;

/**
 * A first in, first out queue whose get waits until there is an item.
 */
public class Queue {
   private Vector items = new Vector();

   public synchronized void put(Object item) {
      items.addElement(item);
      notify();
   }

   public synchronized Object get() {
      while (items.isEmpty()) {
         try {
            wait();
         } catch (InterruptedException e) {}
      }
      Object item = items.firstElement();
      items.removeElementAt(0);
      return item;
   }
}
