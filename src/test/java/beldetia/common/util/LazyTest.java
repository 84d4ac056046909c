package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Driver;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LazyTest {

    @Test
    void valueIsComputedOnceOnFirstGet() {
        AtomicInteger calls = new AtomicInteger();
        Lazy<String> lazy = Lazy.of(() -> "v" + calls.incrementAndGet());
        assertEquals(0, calls.get());
        assertEquals("v1", lazy.get());
        assertEquals("v1", lazy.get());
        assertEquals(1, calls.get());
        assertNull(Lazy.ofKnown(null).get());
    }

    @Test
    void failureIsCachedOrRetried() {
        AtomicInteger calls = new AtomicInteger();
        Lazy<String> cached = Lazy.of(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException("broken");
        });
        assertThrows(IllegalStateException.class, cached::get);
        LazyCalculationAlreadyFailedException again = assertThrows(LazyCalculationAlreadyFailedException.class, cached::get);
        assertInstanceOf(IllegalStateException.class, again.getCause());
        assertEquals("broken", again.getMessage());
        assertEquals(1, calls.get());

        Lazy<Integer> retried = Lazy.of(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IllegalStateException();
            }
            return calls.get();
        }, Lazy.OnFailure.RETRY);
        assertThrows(IllegalStateException.class, retried::get);
        assertEquals(3, retried.get());
        assertEquals(3, retried.get());
    }

    @Test
    void serviceIsLoadedOnceThroughServiceLoader() {
        LazyService<Driver> h2 = LazyService.ofFiltered(Driver.class, LazyTest.class,
                c -> c.getName().startsWith("org.h2."), LazyService.WhenNotFound.THROW_EXCEPTION);
        assertEquals("org.h2.Driver", h2.get().getClass().getName());
        assertSame(h2.get(), h2.get());

        assertNull(LazyService.ofFiltered(Driver.class, LazyTest.class, c -> false,
                LazyService.WhenNotFound.RETURN_NULL).get());
        LazyService<Driver> none = LazyService.ofFiltered(Driver.class, getClass().getClassLoader(), c -> false,
                LazyService.WhenNotFound.THROW_EXCEPTION);
        assertThrows(ServiceNotFoundException.class, none::get);
        assertThrows(LazyCalculationAlreadyFailedException.class, none::get);
    }
}
