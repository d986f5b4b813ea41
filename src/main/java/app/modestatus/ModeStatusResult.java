/*
 * Outcomes reported through ModeStatusCallback after a mode status fetch.
 */
package app.modestatus;

public enum ModeStatusResult {
    /**
     * Reported only when the fetch failed and both modes were already disabled.
     */
    RESPONSE_NOT_OK,
    MODE_STATUS_CHANGED,
    MODE_STATUS_UNCHANGED
}
