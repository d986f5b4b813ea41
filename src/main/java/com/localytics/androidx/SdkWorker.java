package com.localytics.androidx;

import androidx.work.Worker;

/**
 * Declares no members of its own; it only extends WorkManager's Worker.
 */
public class SdkWorker extends Worker
{
}
