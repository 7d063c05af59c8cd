package com.melvetia.lagu_rohani_terbaru;

/**
 * The state of the playlist manager's last request, as stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored in preferences, so renaming or reordering constants can change how saved values read
     * back.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
