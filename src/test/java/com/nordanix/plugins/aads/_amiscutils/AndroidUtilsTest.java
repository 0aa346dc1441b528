/*
 * Checks AndroidUtils.runOnUIThreadBlocking from both sides. Called from another thread, it must
 * run the work on the main thread and hand back the result or the failure; called on the main
 * thread, it must run the work at once.
 */
package com.nordanix.plugins.aads._amiscutils;

import static com.nordanix.plugins.HostHelpers.fromGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    public void fromAnotherThreadRunsOnTheMainLooperAndHandsBackResultOrFailure() throws Exception {
        // Under Robolectric the test thread is the main thread, so the work must report this same
        // thread.
        Thread main = Thread.currentThread();
        // A one-element array lets the lambda record the thread, because locals captured by a
        // lambda must be effectively final.
        final Thread[] ranOn = new Thread[1];

        fromGameThread(() -> {
            AndroidUtils.runOnUIThreadBlocking(() -> { ranOn[0] = Thread.currentThread(); });
            return null;
        });
        assertSame(main, ranOn[0]);
        assertEquals("main", fromGameThread(() -> AndroidUtils.runOnUIThreadBlocking(() -> Thread.currentThread() == main ? "main" : "other")));

        ExecutionException e = assertThrows(ExecutionException.class, () -> fromGameThread(() -> {
            AndroidUtils.runOnUIThreadBlocking(() -> { throw new IllegalStateException("boom"); });
            return null;
        }));
        // The failure is wrapped twice: runOnUIThreadBlocking wraps the IllegalStateException in
        // an ExecutionException, and fromGameThread's future.get wraps that again, so boom is two
        // causes down.
        assertTrue(e.getCause() instanceof ExecutionException);
        assertEquals("boom", e.getCause().getCause().getMessage());
    }

    @Test
    public void onTheMainThreadRunsAtOnce() throws Exception {
        final boolean[] ran = new boolean[1];
        AndroidUtils.runOnUIThreadBlocking(() -> { ran[0] = true; });
        assertTrue(ran[0]);
        assertEquals("done", AndroidUtils.runOnUIThreadBlocking(() -> "done"));
    }
}
