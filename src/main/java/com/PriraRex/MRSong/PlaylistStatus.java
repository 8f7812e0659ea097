/*
 * Lists the states a playlist manager moves through while loading, expanding and saving its
 * playlist. Loading and expanding each end in success, ERROR_ or CANCELLED_; saving ends in SAVED
 * or ERROR_SAVING.
 */
package com.PriraRex.MRSong;

/**
 * What a playlist manager (Audio5244NN_PlaylistManager) last did with its playlist. The managers
 * store it by name in their preferences and send it by name in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the maximum age. */
    FRESH,
    /** The saved playlist is older than the maximum age, so it was not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
