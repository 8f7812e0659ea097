/*
 * Names the single way tracks are played, for screens to select.
 */
package com.PriraRex.MRSong;

/**
 * How the screens have their tracks played. STREAM, through AudioService, is the one player the
 * app has.
 */
public enum PlayerType {
    STREAM
}
