/*
 * Caches the server's banner list in static fields that fetchBanners fills asynchronously, and
 * lets pickBanner choose one banner per call by weighted random draw among those allowed for a
 * mode. The cooldown lives in SayHiPreferences as a start time and a length. disable stamps the
 * start, increaseCooldown and decreaseCooldown change the length, and pickBanner compares both
 * with the clock. isEnabled is only a flag for callers to read; pickBanner itself does not consult
 * it.
 */
package com.renlevik.android.utils;

import android.util.Log;

import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpResponse;

import com.renlevik.android.dataobjects.BannerListResponse;
import com.renlevik.android.dataobjects.ClientBanner;
import com.renlevik.android.sayhitranslate.SayHiPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the banner list fetched at start-up and picks the banner a screen shows. One banner is
 * shown per run: showing it disables the manager and starts the cooldown. While the cooldown runs,
 * only banners marked "cuts" may be picked. A banner closed by the user doubles the cooldown; one
 * that timed out or whose link was used halves it.
 */
public class BannerManager {
    private static final String LOG_TAG = "BannerManager";

    // First cooldown after a user closes a banner: one day.
    private static final long BASE_COOLDOWN_MS = 24L * 60L * 60L * 1000L;

    /**
     * These are volatile because the HTTP callback writes them while screens read them. banners
     * stays null until the first good response, and version is null on the first request.
     */
    private static volatile List<ClientBanner> banners;
    private static volatile String version;
    private static volatile boolean enabled = true;
    private static final Random random = new Random();

    /**
     * Fetches the banner list; the request is answered asynchronously. The version of the last
     * list received is sent along, so the server can tell which list the app holds.
     */
    public static void fetchBanners() {
        ApiEndpoints.fetchBanners(version, new HttpCallback<BannerListResponse>() {
            @Override
            public void onResponse(HttpResponse<BannerListResponse> response) {
                if (response.isOk() && response.getRepsonseObject() != null) {
                    BannerListResponse list = response.getRepsonseObject();
                    banners = list.getBannerConfigs();
                    version = list.getVersion();
                    Log.d(LOG_TAG, "Banners loaded: " + (banners == null ? 0 : banners.size()));
                } else {
                    Log.e(LOG_TAG, String.format("Error getting banner list. %d:%s",
                            response.getResponseCode(), response.getResponseMessage()));
                }
            }
        });
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Called when a banner is shown: no further banner this run, and the cooldown starts now.
     */
    public static void disable() {
        enabled = false;
        SayHiPreferences.setBannerCooldownStart(System.currentTimeMillis());
    }

    public static void increaseCooldown() {
        long cooldown = SayHiPreferences.getBannerCooldown();
        // A length of zero or less starts at one day; otherwise it doubles, so three closes give
        // one, two, then four days.
        SayHiPreferences.setBannerCooldown(cooldown > 0 ? cooldown * 2 : BASE_COOLDOWN_MS);
    }

    public static void decreaseCooldown() {
        // This is integer halving: one day becomes twelve hours. Repeated halving reaches zero,
        // after which the next increase restarts at one day.
        SayHiPreferences.setBannerCooldown(SayHiPreferences.getBannerCooldown() / 2);
    }

    /**
     * Picks one of the banners that pass ClientBanner.check for the mode, at random by weight.
     * Returns null when none qualifies or no list has been received.
     */
    public static ClientBanner pickBanner(int mode) {
        // Reads the volatile list once, so a fetch that finishes mid-call cannot swap it between
        // the two loops.
        List<ClientBanner> all = banners;
        if (all == null) {
            return null;
        }

        long start = SayHiPreferences.getBannerCooldownStart();
        // A negative start means no cooldown has begun. For example, a start of 1,000 ms with a
        // one-day length keeps coolingDown true until 86,401,000 ms.
        boolean coolingDown = start >= 0 && System.currentTimeMillis() < start + SayHiPreferences.getBannerCooldown();

        List<ClientBanner> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (ClientBanner banner : all) {
            if (banner.getWeight() > 0 && banner.check(mode, true, coolingDown)) {
                candidates.add(banner);
                totalWeight += banner.getWeight();
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }

        // Draws a number in [0, totalWeight) and subtracts weights in order. With weights 3 and 1,
        // draws 0 to 2 pick the first banner and 3 picks the second.
        int pick = random.nextInt(totalWeight);
        for (ClientBanner banner : candidates) {
            pick -= banner.getWeight();
            if (pick < 0) {
                return banner;
            }
        }
        return candidates.get(candidates.size() - 1);
    }
}
