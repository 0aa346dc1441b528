package com.nordanix.plugins.aads._amiscutils;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils {

    /**
     * Runs the provided {@code runnable} on the UI thread. This method blocks until the UI thread completes the task.
     */
    public static void runOnUIThreadBlocking(Runnable runnable) throws ExecutionException, InterruptedException {
        Preconditions.checkNotNull(runnable, "runnable == null");
        
        // Runs inline when already on the UI thread, because posting the task and then waiting on
        // get() from that same thread would deadlock: the task could never run.
        if(isOnUIThread()) {
        
            runnable.run();
        }
        else {
        
            // The null result only satisfies FutureTask. The point is that get() rethrows anything
            // run() throws, wrapped in ExecutionException.
            final FutureTask<?> t = new FutureTask<Object>(runnable, null);
            
            runOnUIThreadImpl(t);
    
            t.get();
        }
    }
    
    /**
     * Runs the provided {@code callable} on the UI thread and then returns the value returned by {@code
     * callable}. This method blocks until the UI thread completes the task.
     */
    public static <V> V runOnUIThreadBlocking(Callable<V> callable) throws Exception {
        Preconditions.checkNotNull(callable, "callable == null");
        
        V ret;
        
        if(isOnUIThread()) {
        
            ret = callable.call();
        }
        else {
        
            final FutureTask<V> t = new FutureTask<V>(callable);
            
            runOnUIThreadImpl(t);
            
            ret = t.get();
        }
        
        return ret;
    }
    
    private static void runOnUIThreadImpl(Runnable runnable) {
        
        // Posts to the main looper's queue, so the task runs on the UI thread whichever thread
        // calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        
        handler.post(runnable);
    }
    
    private static boolean isOnUIThread() {
        
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
