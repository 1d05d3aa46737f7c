/*
 * Polls the condition about every 20 ms for up to 10 s, idling the Robolectric main looper before
 * each sleep so that work posted to it from other threads can run and change the condition.
 */
package testsupport;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: network replies arrive on other threads. */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        // Idle once more after success so that tasks posted along with the result have also run
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }
}
