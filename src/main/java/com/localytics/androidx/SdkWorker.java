package com.localytics.androidx;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Extends WorkManager's Worker with the constructor WorkManager calls; its work does nothing and
 * succeeds.
 */
public class SdkWorker extends Worker
{
    public SdkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        return Result.success();
    }
}
