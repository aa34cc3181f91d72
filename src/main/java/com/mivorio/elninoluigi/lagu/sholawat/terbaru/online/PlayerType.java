/*
 * Enumerates playback modes; STREAM is the only one defined.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * How AudioService plays. The screens send its ordinal as the PLAYER_TYPE extra: 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
