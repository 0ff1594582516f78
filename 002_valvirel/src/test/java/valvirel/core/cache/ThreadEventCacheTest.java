package valvirel.core.cache;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ThreadEventCacheTest {

    @Test
    void nestedTrapStartsNoSecondEvent() throws Exception {
        ThreadEventCache events = new ThreadEventCache();
        ThreadEvent outer = events.startEvent();
        assertNotNull(outer);
        assertNull(events.startEvent());
        assertSame(outer, events.getCurrentEvent());

        ThreadEvent[] other = new ThreadEvent[1];
        Thread thread = new Thread(() -> other[0] = events.startEvent());
        thread.start();
        thread.join();
        assertNotNull(other[0]);

        ThreadEvent.endEvent(outer);
        assertNull(events.getCurrentEvent());
        assertNotNull(events.startEvent());
    }
}
