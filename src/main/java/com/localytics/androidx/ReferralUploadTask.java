/*
 * If its payload is non-empty, logs the payload and posts it to the app's analytics uploads
 * endpoint as an analytics upload. Nothing is sent for an empty payload. upload returns 0 in both
 * cases, and run ignores that value.
 */
package com.localytics.androidx;

final class ReferralUploadTask extends HttpConnections
{
    private String payload;
    private Logger logger;

    ReferralUploadTask(String sessionId,
                       String payload,
                       AppContext context,
                       LogSink logSink,
                       Logger logger)
    {
        super(sessionId, context, logSink, logger);

        this.payload = payload;
        this.logger = logger;
    }

    @Override
    public void run()
    {
        upload();
    }

    @Override
    int upload()
    {
        // An empty string means no first session exists and nothing is sent. A null payload throws
        // NullPointerException here.
        boolean firstSessionExists = !payload.isEmpty();

        if (firstSessionExists)
        {
            logger.log(Logger.LogLevel.INFO, "[REFERRAL] reupload first session: " + payload);

            final String appKey = getAppKey();
            final String bodyDomain = GeofenceSettings.getInstance().getAnalyticsHost();

            String analyticsUrl = SdkConfig.getScheme()
                    + String.format("%s/api/v4/applications/%s/uploads", bodyDomain, appKey);

            performUpload(UploadType.ANALYTICS, analyticsUrl, payload, true);
        }

        return 0;
    }
}
