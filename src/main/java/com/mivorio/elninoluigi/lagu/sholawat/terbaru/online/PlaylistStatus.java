/*
 * Lists every stage that a playlist's load, expansion and save can reach, with failure and
 * cancellation for each of the three.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Status of the PlaylistManagers, stored by name in their preferences and broadcasts and read back
 * with valueOf(), so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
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
