/*
 * Gives tests two helpers: a search of Robolectric's captured log, and a way to run plug-in code
 * on a background thread while the main looper keeps running. Without fromGameThread, a blocking
 * call that waits for work on the main thread could not finish inside a test.
 */
package com.nordanix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** What the tests need of Robolectric beside the plug-ins. */
public class HostHelpers {

    /** Whether a line of Android's log contains the text. */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Runs the task on a game thread, running the main looper until the task is done. */
    public static <T> T fromGameThread(Callable<T> task) throws Exception {
        ExecutorService gameThread = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = gameThread.submit(task);
            // A task that waits for work posted to the main looper would block forever here,
            // because this looper runs only when it is idled.
            while (!future.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A failure in the task comes back wrapped in an ExecutionException.
            return future.get();
        } finally {
            gameThread.shutdown();
        }
    }
}
