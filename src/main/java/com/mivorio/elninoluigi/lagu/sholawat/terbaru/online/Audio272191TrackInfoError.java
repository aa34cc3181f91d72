package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class Audio272191TrackInfoError implements Runnable {
    final Audio272191 activity;
    
    Audio272191TrackInfoError(Audio272191 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
