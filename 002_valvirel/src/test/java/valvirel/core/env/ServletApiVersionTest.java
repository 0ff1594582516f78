package valvirel.core.env;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServletApiVersionTest {

    @Test
    void optionSelectsTheApiAndForeignRequestsAreRejected() {
        assertSame(ServletApiVersion.JAVAX, ServletApiVersion.fromIdentifier("javax"));
        assertSame(ServletApiVersion.JAKARTA, ServletApiVersion.fromIdentifier(" Jakarta "));
        assertThrows(IllegalArgumentException.class, () -> ServletApiVersion.fromIdentifier("jee"));
        assertThrows(IllegalStateException.class,
                () -> ServletApiVersion.JAKARTA.throwExceptionOnMismatch(new Object(), new Object(), new Object()));
    }
}
