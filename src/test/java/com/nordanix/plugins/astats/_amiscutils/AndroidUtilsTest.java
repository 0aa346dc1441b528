/*
 * Checks AndroidUtils.runOnUIThreadBlocking, called through HostHelpers.fromGameThread. The task
 * runs on the test's main thread, which Robolectric treats as the UI thread, and its result or
 * failure comes back to the caller. Null arguments throw.
 */
package com.nordanix.plugins.astats._amiscutils;

import static com.nordanix.plugins.HostHelpers.fromGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void fromAnotherThreadRunsOnTheUiThreadAndWaits() throws Exception {
        Thread main = Thread.currentThread();
        // A one-element array is used because the lambda may only capture effectively final
        // locals.
        final Thread[] ranOn = new Thread[1];

        fromGameThread(() -> {
            AndroidUtils.runOnUIThreadBlocking(activity, () -> { ranOn[0] = Thread.currentThread(); });
            return null;
        });
        // The task has already run and set ranOn by the time the call returns.
        assertSame(main, ranOn[0]);
        assertEquals(Boolean.TRUE, fromGameThread(() -> AndroidUtils.runOnUIThreadBlocking(activity, () -> Thread.currentThread() == main)));
    }

    @Test
    public void offTheMainThreadARunnablesOrACallablesFailureReachesTheCaller() throws Exception {
        ExecutionException r = assertThrows(ExecutionException.class, () -> fromGameThread(() -> {
            // The cast picks the Runnable overload, because a lambda that only throws fits
            // Callable too.
            AndroidUtils.runOnUIThreadBlocking(activity, (Runnable) () -> { throw new IllegalStateException("lost"); });
            return null;
        }));
        // The outer ExecutionException comes from fromGameThread. Its cause is what
        // runOnUIThreadBlocking threw, and that exception's cause is the task's own exception.
        assertEquals("lost", r.getCause().getCause().getMessage());

        ExecutionException e = assertThrows(ExecutionException.class, () -> fromGameThread(() ->
                AndroidUtils.runOnUIThreadBlocking(activity, (Callable<Object>) () -> { throw new IllegalStateException("boom"); })));
        // For a Callable, that middle wrapper is asserted to be an ExecutionException.
        assertTrue(e.getCause() instanceof ExecutionException);
        assertEquals("boom", e.getCause().getCause().getMessage());
    }

    @Test
    public void nullActivityOrTaskThrows() {
        // These calls run on the test thread itself. A null activity, Runnable or Callable throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> AndroidUtils.runOnUIThreadBlocking(null, () -> { }));
        assertThrows(NullPointerException.class, () -> AndroidUtils.runOnUIThreadBlocking(activity, (Runnable) null));
        assertThrows(NullPointerException.class, () -> AndroidUtils.runOnUIThreadBlocking(activity, (Callable<Object>) null));
    }
}
