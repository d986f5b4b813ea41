/*
 * Location listener that only logs monitoring toggles and keeps the last location it is given.
 * setMonitoringEnabled writes a debug line through the injected live logger. Any exception thrown
 * by that logging is reported at error level instead of propagating. The region, config and
 * location callbacks do nothing, so the stored location changes only through setLastLocation.
 */
package com.localytics.androidx;

import android.location.Location;

import java.util.List;

class LocationMonitor implements LocationListener {

    private LocationLiveLogger logger;
    private Location lastLocation;

    LocationMonitor(final LocationLiveLogger logger, ResultCallback<Location> locationCallback) {
        this.logger = logger;
    }

    synchronized void setMonitoringEnabled(final boolean enabled) {
        try {
            logger.log(LiveLogger.LogLevel.DEBUG, "LocationManager setMonitoringEnabled: " + enabled);
        } catch (final Exception e) {
            logger.logWithException(LiveLogger.LogLevel.ERROR,
                    String.format("Exception while %s location monitoring",
                            enabled ? "enabling" : "disabling"), e);
        }
    }

    void handleConfig(AppContext appContext){
        // no-op
    }

    @Override
    public void onLocationChanged(Location location) {
        // no-op
    }

    @Override
    public void onRegionEvent(List<Region> listOfRegion, Region.RegionEvent regionEvent) {
        // no-op
    }

    void onCircularRegionsChanged(List<CircularRegion> regions){
        // no-op
    }

    @Override
    public void onCircularRegionsUpdated(List<CircularRegion> regionsToRegister, List<CircularRegion> regionsToUnregister) {
        // no-op
    }

    void onCircularRegionsRemoved(List<CircularRegion> regions){
        // no-op
    }

    /**
     * There is no null check, so a null location is stored and later returned by getLastLocation.
     */
    void setLastLocation(final Location location) {
        lastLocation = location;
    }

    Location getLastLocation() {
        return lastLocation;
    }

}
