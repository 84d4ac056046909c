package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ResourceCleanerTest {

    @Test
    void resourceIsClosedOnceAndFailuresAreWrapped() {
        AtomicInteger closed = new AtomicInteger();
        Cleaner.Cleanable c = ResourceCleaner.register(new Object(), (AutoCloseable) closed::incrementAndGet);
        c.clean();
        c.clean();
        assertEquals(1, closed.get());

        Cleaner.Cleanable failing = ResourceCleaner.register(new Object(), "res", r -> {
            throw new IOException(r);
        });
        ResourceCleaner.ResourceClosingException e = assertThrows(ResourceCleaner.ResourceClosingException.class, failing::clean);
        assertInstanceOf(IOException.class, e.getCause());

        ResourceCleaner.register(new Object(), null).clean();
        ResourceCleaner.register(new Object(), null, r -> closed.incrementAndGet()).clean();
        assertEquals(1, closed.get());
    }
}
