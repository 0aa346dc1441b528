package com.nordanix.plugins.astats._amiscutils;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils {

	/**
	 * Blocks until the runnable has run on the main thread. When already on the main thread, it
	 * runs inline rather than being queued. Off the main thread, a failure in the runnable reaches
	 * the caller wrapped in RuntimeException.
	 */
	public static void runOnUIThreadBlocking(Activity activity, Runnable runnable) throws InterruptedException {
		if(activity == null)
		{
			throw new NullPointerException("activity == null");
		}
		
		if(runnable == null)
		{
			throw new NullPointerException("runnable == null");
		}
		
		if(isOnUIThread())
		{
			runnable.run();
		}
		else
		{
			// The FutureTask lets the calling thread wait in get() until the main thread has
			// executed it.
			FutureTask<?> future = new FutureTask<Object>(runnable, null);
			
			activity.runOnUiThread(future);
			
			try
			{
				future.get();
			}
			catch(ExecutionException e)
			{
				throw new RuntimeException(e.getCause());
			}
		}
	}

	/**
	 * Same as above, but returns the callable's result. Off the main thread, an exception from the
	 * callable reaches the caller wrapped in ExecutionException.
	 */
	public static <T> T runOnUIThreadBlocking(Activity activity, Callable<T> callable) throws Exception
	{
		if(activity == null)
		{
			throw new NullPointerException("activity == null");
		}
		
		if(callable == null)
		{
			throw new NullPointerException("callable == null");
		}
		
		T result;
		
		if(isOnUIThread())
		{
			result = callable.call();
		}
		else
		{
			FutureTask<T> future = new FutureTask<T>(callable);

			activity.runOnUiThread(future);

			result = future.get();
		}
		
		return result;
	}	

	private static boolean isOnUIThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
}
