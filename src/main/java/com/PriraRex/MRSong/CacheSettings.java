/*
 * Answers the cache setting queries with constants: both methods always return true.
 */
package com.PriraRex.MRSong;

/**
 * The cache settings of this app: caching and automatic downloads are both on.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Whether tracks left QUEUED are downloaded without being asked again.
     */
    public static boolean isAutoCachingEnabled() {
        return true;
    }
}
