/*
 * Runs a Callable on the main looper's thread and blocks the caller until it returns.
 * getOnMainThread wraps the callable in a FutureTask, posts it as message 1 and waits on it.
 * handleMessage runs the task on the main thread, which releases the wait. The caller must not be
 * on the main thread, because get() would then block the thread that has to run the task.
 */
package com.localytics.androidx;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

class MainThreadExecutor extends Handler {
    private static final String logTag = MainThreadExecutor.class.getSimpleName();
    private Logger logger;

    MainThreadExecutor(Logger logger) {
        super(Looper.getMainLooper());
        this.logger = logger;
    }

    public <T> T getOnMainThread(Callable<T> callable, T defaultValue) {
        FutureTask futureTask = new FutureTask<>(callable);
        sendMessage(obtainMessage(1, futureTask));
        try {
            return (T) futureTask.get();
        } catch (Exception e) {
            this.logger.logWithException(Logger.LogLevel.ERROR, "A failure occurred while retrieving value from future", e);
            return defaultValue;
        }
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        // Only message code 1 is handled; other codes pass through without effect.
        if (message.what == 1) {
            this.logger.log(Logger.LogLevel.DEBUG, String.format("%s handler received MESSAGE_GET_VALUE", logTag));
            ((FutureTask) message.obj).run();
        }
    }
}
