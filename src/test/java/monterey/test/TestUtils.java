/*
 * Test helpers for sleeping without checked interrupts and for polling until a condition holds or
 * a timeout passes.
 */
package monterey.test;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import org.testng.Assert;

public class TestUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so callers
            // can still see that an interrupt happened.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static <T> void assertEventually(Supplier<T> supplier, Predicate<? super T> predicate, long timeoutMs) {
        assertEventually(supplier, predicate, "Condition not met", timeoutMs);
    }

    /** Polls the supplier until the predicate holds of its value, else fails with the message. */
    public static <T> void assertEventually(Supplier<T> supplier, Predicate<? super T> predicate, String message, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The first value is read and tested before any deadline check, so even a zero timeout
        // gets one evaluation.
        T value = supplier.get();
        while (!predicate.apply(value)) {
            if (System.currentTimeMillis() > deadline) {
                Assert.fail(message + " within " + timeoutMs + "ms; last value " + value);
            }
            // Polls every 100 ms, so a 10000 ms timeout allows about a hundred reads before the
            // failure, which reports the last value seen.
            sleep(100);
            value = supplier.get();
        }
    }
}
