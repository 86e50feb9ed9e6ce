/*
 * Polls a condition every 10 ms for up to 10 seconds, idling the paused main looper before each
 * check so posted work runs, and throws an AssertionError naming the awaited condition on timeout.
 */
package in.pridetra.app.focus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Polls a condition, running the (paused) Robolectric main looper between polls. */
final class Wait {
    static void until(BooleanSupplier cond, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
