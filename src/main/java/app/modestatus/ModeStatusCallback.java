/*
 * Receives the single outcome of each mode status fetch made by ModeStatusManager.
 */
package app.modestatus;

public interface ModeStatusCallback {
    void onModeStatus(ModeStatusResult result);
}
