/*
 * Exercises Timeout's deadline check, its handling of the thread's interrupt flag, its argument
 * validation, and the shared NONE instance, which keeps no setting it is given.
 */
package app.util;

import org.junit.Test;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TimeoutTest {

    @Test
    public void passedDeadlineThrowsAndFutureOneDoesNot() throws Exception {
        // A deadline an hour ahead is not yet reached, so the first check returns normally; moving
        // it one nanosecond into the past makes the same check throw.
        Timeout timeout = new Timeout().deadline(System.nanoTime() + TimeUnit.HOURS.toNanos(1));
        timeout.throwIfReached();
        timeout.deadline(System.nanoTime() - 1);
        assertThrows(InterruptedIOException.class, timeout::throwIfReached);
        // Once the deadline is cleared, the check passes again and hasDeadline reports false.
        timeout.clearDeadline().throwIfReached();
        assertFalse(timeout.hasDeadline());
    }

    @Test
    public void interruptedThreadThrowsAndStaysInterrupted() {
        // The flag is set before the call, and no deadline is set, so only the interrupt can cause
        // the throw; the assertion after it shows the flag is left set.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, new Timeout()::throwIfReached);
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            // Thread.interrupted clears the flag so it does not carry over to later tests run on
            // the same thread.
            Thread.interrupted();
        }
    }

    @Test
    public void badArgumentsAndMissingDeadlineThrow() {
        Timeout timeout = new Timeout().timeout(2, TimeUnit.SECONDS);
        assertEquals(TimeUnit.SECONDS.toNanos(2), timeout.timeoutNanos());
        assertEquals(0, timeout.clearTimeout().timeoutNanos());
        assertThrows(IllegalArgumentException.class, () -> timeout.timeout(-1, TimeUnit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> timeout.timeout(1, null));
        // Asking for the deadline when none is set throws instead of returning some default value.
        assertThrows(IllegalStateException.class, timeout::deadlineNanos);
    }

    @Test
    public void noneIsNeverReached() throws Exception {
        // NONE takes a past deadline and a one-nanosecond timeout without throwing, yet afterwards
        // still has no deadline and a zero timeout.
        Timeout.NONE.deadline(System.nanoTime() - 1).timeout(1, TimeUnit.NANOSECONDS).throwIfReached();
        assertFalse(Timeout.NONE.hasDeadline());
        assertEquals(0, Timeout.NONE.timeoutNanos());
    }
}
