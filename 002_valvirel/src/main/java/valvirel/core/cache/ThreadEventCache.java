package valvirel.core.cache;

/**
 * Holds the ThreadEvent active on each thread, so that nested calls (e.g. a trapped JDBC call made by
 * another trapped call) do not start a second event.
 */
public final class ThreadEventCache {

   private final ThreadLocal<ThreadEvent> currentEvent = new ThreadLocal<ThreadEvent>();

   /**
    * Starts an event on the current thread. Warning: it can return null, when an event of this cache is already
    * active on this thread.
    */
   public ThreadEvent startEvent() {
      if (currentEvent.get() != null) {
         return null;
      }
      final ThreadEvent event = new ThreadEvent(this);
      currentEvent.set(event);
      return event;
   }

   public ThreadEvent getCurrentEvent() {
      return currentEvent.get();
   }

   // called by ThreadEvent.endEvent()
   void endEvent() {
      currentEvent.remove();
   }
}
