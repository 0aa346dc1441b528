package com.nordanix.plugins.astats._amiscutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the task on a game thread, running the main looper until the task is done. */
    private static <T> T fromGameThread(Callable<T> task) throws Exception {
        ExecutorService gameThread = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = gameThread.submit(task);
            while (!future.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            return future.get();
        } finally {
            gameThread.shutdown();
        }
    }

    @Test
    public void fromAnotherThreadRunsOnTheUiThreadAndWaits() throws Exception {
        Thread main = Thread.currentThread();
        final Thread[] ranOn = new Thread[1];

        fromGameThread(() -> {
            AndroidUtils.runOnUIThreadBlocking(activity, () -> { ranOn[0] = Thread.currentThread(); });
            return null;
        });
        assertSame(main, ranOn[0]);
        assertEquals(Boolean.TRUE, fromGameThread(() -> AndroidUtils.runOnUIThreadBlocking(activity, () -> Thread.currentThread() == main)));
    }

    @Test
    public void offTheMainThreadARunnablesFailureIsSwallowedACallablesReachesTheCaller() throws Exception {
        fromGameThread(() -> {
            AndroidUtils.runOnUIThreadBlocking(activity, (Runnable) () -> { throw new IllegalStateException("swallowed"); });
            return null;
        });

        ExecutionException e = assertThrows(ExecutionException.class, () -> fromGameThread(() ->
                AndroidUtils.runOnUIThreadBlocking(activity, (Callable<Object>) () -> { throw new IllegalStateException("boom"); })));
        assertTrue(e.getCause() instanceof ExecutionException);
        assertEquals("boom", e.getCause().getCause().getMessage());
    }

    @Test
    public void nullActivityOrTaskThrows() {
        assertThrows(NullPointerException.class, () -> AndroidUtils.runOnUIThreadBlocking(null, () -> { }));
        assertThrows(NullPointerException.class, () -> AndroidUtils.runOnUIThreadBlocking(activity, (Runnable) null));
        assertThrows(NullPointerException.class, () -> AndroidUtils.runOnUIThreadBlocking(activity, (Callable<Object>) null));
    }
}
