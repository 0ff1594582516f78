package valvirel.core.cache;

import java.util.HashMap;

/**
 * A ThreadEvent instance is created to associate a reference to a cache
 * instance together with a cached state mapping, making it possible to share
 * state data for the duration of a ThreadEvent.
 * 
 *
 */
public final class ThreadEvent {
   
   /**
    * This method calls {@link #endEvent()} on a given event if it is found to
    * be non-null.
    * 
    * @param event the event to be ended.
    */
   public static void endEvent(final ThreadEvent event) {
      // Lets callers end an event that may never have been created.
      if (event != null) {
         event.endEvent();
      }
   }
   
   // The ThreadEventCache associated with this thread event.
   private ThreadEventCache cache;
   
   // This is the map used to associate states with keys for retrieval during
   // a ThreadEvent.
   private HashMap<Object,Object> mappedStates;
	
   /**
    * This is the base constructor which associates this ThreadEvent instance
    * with a given ThreadEventCache instance.
    * 
    * @param cache the cache to associate with.
    */
   ThreadEvent(final ThreadEventCache cache) {
	   // mappedStates stays null until the first setState, so reads before then return null or 0
	   // without allocating.
	   this.cache = cache;
	}
   
   /**
    * This clears the state associated with a given source key for retrieval
    * during a ThreadEvent. 
    * 
    * @param key the key identifying the mapped state.
    */
   public void clearState(final Object key) {
      final HashMap mappedStates = this.mappedStates;
      if (mappedStates != null) {
         mappedStates.remove(key);
      }
   }
	
   /**
    * This sets the state associated with a given source key for retrieval
    * during a ThreadEvent. Any previous state association will be overridden.
    * 
    * @param key the key identifying the mapped state.
    * @param state the state to be associated with the given key.
    */
   public void setState(final Object key, final Object state) {
      HashMap<Object,Object> mappedStates = this.mappedStates;
      if (mappedStates == null) {
         mappedStates = this.mappedStates = new HashMap<Object,Object>();
      }
      // A null key or state is stored like any other entry and counts in getSetStateCount.
      mappedStates.put(key, state);
   }
	
   /**
    * This returns the mapped state associated with a given source key during 
    * a ThreadEvent.
    * 
    * @param key the key identifying the mapped state.
    * @return the state, or null if none has been set.
    */
	public Object getState(final Object key) {
	   final HashMap mappedStates = this.mappedStates;
		if (mappedStates != null) {
		   // Null is returned both for an absent key and for a key mapped to null.
		   return mappedStates.get(key);
		}
		return null;
	}

	/**
	 * This returns the number of set state entries.
	 * 
	 * @return the current mapped state count.
	 */
	public int getSetStateCount() {
		final HashMap mappedStates = this.mappedStates;
		if (mappedStates != null) {
			return mappedStates.size();
		}
		return 0;
	}
   
   /**
    * This ends the event by detaching it from its cache and ending the
    * event on that cache. Later calls have no effect.
    */
   public void endEvent() {
      if (cache != null) {
         final ThreadEventCache threadEventCache = this.cache;
         // The field is cleared before the cache is called, so a call back into this method from
         // threadEventCache.endEvent() sees null and does not end the cache twice.
         this.cache = null;
         threadEventCache.endEvent();
      }
   }

}
