package com.nordanix.plugins.aads._amiscutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    /** Runs the task on a game thread, running the main looper until the task is done. */
    private static <T> T fromGameThread(java.util.concurrent.Callable<T> task) throws Exception {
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
    public void fromAnotherThreadRunsOnTheMainLooperAndHandsBackResultOrFailure() throws Exception {
        Thread main = Thread.currentThread();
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
