/*
 * Shows an in-app campaign as a dialog and downloads its creative first when needed.
 * displayCampaign derives local and remote paths from the creative and event ids, then builds the
 * campaign with its display parameters. It wraps dialog creation in a runnable. That runnable runs
 * at once if the task queue reports the creative as downloaded; otherwise it is attached to a
 * download job and enqueued. createWorker builds a task queue backed by its own background thread.
 */
package com.localytics.androidx;

import android.app.FragmentManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

class InAppDisplay {
    static void displayCampaign(final InAppCreative creative, final TaskQueue taskQueue, final Callable<FragmentManager> fragmentManagerProvider, final InAppListener listener) {
        final AppContext context = Agent.getInstance();
        final CampaignLiveLogger logger = CampaignLiveLogger.getInstance(context);
        try {
        /* First, the files are determined. */
            final int creativeId = creative.getCreativeId();
            final String eventId = Integer.toString(creative.getEventId());
            final String fileName = FileNameUtils.getFileName(creative.getRemoteLocation(), creative);
            // Whether the file name ends in .zip is passed on and affects which local directory is
            // chosen.
            final String localDirectory = CampaignPaths.getLocalDirectory(creativeId, eventId, fileName.endsWith(".zip"), context);
            final String localPath = CampaignPaths.getLocalPath(creativeId, eventId);
            final String remotePath = "file://" + CampaignPaths.getHtmlPath(creativeId, eventId, context);
            final String baseFilePath = CampaignPaths.getBasePath(creativeId, eventId, context);

            final Point size = creative.getDisplaySize();

            final Map<String, String> additionalParams = new HashMap<>();
            additionalParams.put("html_url", remotePath);
            additionalParams.put("base_path", baseFilePath);
            additionalParams.put("display_width", Integer.toString(size.x));
            additionalParams.put("display_height", Integer.toString(size.y));

            final InAppCampaign campaign = creative.createCampaign(remotePath, additionalParams, context.getAppKey(), context.getDeviceId());

            final Runnable showInAppRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Built inside the runnable, so settings are read when the dialog is shown
                        // rather than when displayCampaign is called.
                        final InAppConfiguration providedConfiguration = new InAppConfiguration(campaign, context.getSettings(), context, logger);

                        // The dialog uses the configuration returned by InAppManager, not the
                        // provided one.
                        final InAppConfiguration configuration = InAppManager.getInstance().configure(campaign, providedConfiguration);

                        final MarketingDialog dialog = MarketingDialog.newInstance(campaign, configuration);
                        dialog.setListener(listener);
                        // The fragment manager is fetched only at show time, and any error here is
                        // logged rather than thrown.
                        dialog.show(fragmentManagerProvider.call(), "marketing_dialog");
                    } catch (Exception e) {
                        logger.logWithException(Logger.LogLevel.ERROR, "Exception while displaying in app", e);
                    }
                }
            };

            if (!taskQueue.isDownloaded(creativeId, eventId)) {
                if (SdkConfig.isTestMode()) {
                    Toast.makeText(context.getContext(), "Downloading the campaign...\nIt'll be shown in a few seconds.", Toast.LENGTH_SHORT).show();
                }
                final List<CreativeAsset> work = new ArrayList<>(1);
                // The single asset gets the event id converted back to an Integer, and the file
                // name in two argument positions.
                final CreativeAsset webHtml = new CreativeAsset(Integer.valueOf(eventId), fileName,
                                                                localDirectory,
                                                                fileName,
                                                                baseFilePath,
                                                                localPath);
                webHtml.setCallback(showInAppRunnable);
                work.add(webHtml);
                // The same runnable is set on the asset and also passed to the queue.
                taskQueue.enqueue(work, showInAppRunnable);
            } else { // already downloaded this InApp - show it!
                showInAppRunnable.run();
            }
        } catch (Exception e) {
            logger.logWithException(Logger.LogLevel.ERROR, "Exception while displaying in app", e);
        }
    }

    /**
     * The thread must be started before getLooper, which waits until the looper exists. The
     * queue's handler then posts its work onto that background thread.
     */
    static TaskQueue createWorker(final String name) {
        final HandlerThread handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        final Handler handler = new Handler(handlerThread.getLooper());
        return new TaskQueue(Agent.getInstance(), handler, CampaignLiveLogger.getInstance(Agent.getInstance()));
    }
}
