package valvirel.core.privileges;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class StandaloneContextControllerTest {

    @Test
    void privilegeIsNestedAndPerThread() throws Exception {
        PrivilegedContextController controller = new StandaloneContextController();
        controller.startPrivilegedContext();
        controller.startPrivilegedContext();
        controller.endPrivilegedContext();
        assertTrue(controller.isInsidePrivilegedContext());

        AtomicBoolean otherThread = new AtomicBoolean(true);
        Thread thread = new Thread(() -> otherThread.set(controller.isInsidePrivilegedContext()));
        thread.start();
        thread.join();
        assertFalse(otherThread.get());

        controller.endPrivilegedContext();
        assertFalse(controller.isInsidePrivilegedContext());
    }
}
