package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups, so that one field of a screen can hold and cancel
 * any of them.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
