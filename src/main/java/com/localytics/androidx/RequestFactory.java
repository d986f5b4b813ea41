/*
 * Builds a CreativeAssetTask from the given asset, priority, pre-expiration minutes, context,
 * listener and logger, passing each argument through unchanged.
 */
package com.localytics.androidx;

class RequestFactory {
    PrioritizedTask create(
            CreativeAsset creativeAsset,
            PrioritizedTask.Priority priority,
            int preExpirationMinutes,
            AppContext appContext,
            InAppListener2 inAppListener,
            Logger logger) {
        return new CreativeAssetTask(
                creativeAsset,
                priority,
                preExpirationMinutes,
                appContext,
                inAppListener,
                logger);
    }
}
