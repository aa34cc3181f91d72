/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the
 * AudioItem, folder and type from the extras. setRingtone does the copy and the MediaStore insert,
 * and any IOException or RuntimeException becomes the failure outcome. Every non-null intent ends
 * with exactly one broadcast and one toast, even when the item has no uri.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: the audio (an asset, a file or
 * a download) is copied to external storage, registered in the MediaStore and set as the default.
 * The result is the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The class name prefixes the extra keys and both broadcast actions, so they cannot clash with
     * other components' keys.
     */
    private static final String PREFIX = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        if (item != null && item.uri != null) {
            try {
                setRingtone(item, intent.getStringExtra(AUDIO_FOLDER), type);
                done = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // results have to list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final int message = done ? R.string.ringtone_set : R.string.ringtone_error;
        // The worker thread has no looper, so the toast is shown from the main one.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm go to their own public folders, and any other type, an unknown
        // one included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // The copy keeps the last path segment of the uri, for example sholawat_2.mp3 from
        // .../Audio271952/sholawat_2.mp3, and it overwrites a file of that name.
        File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());

        InputStream in;
        // Assets are opened relative to the folder when one is given: folder Audio271952 and uri
        // a.mp3 give Audio271952/a.mp3. Network urls are downloaded, and anything else is read as
        // a local file path.
        if (item.isAsset())
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        else if (URLUtil.isNetworkUrl(item.uri))
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        // Binding in as a resource closes the source even when the copy fails partway.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }

        // The MIME type is guessed from the file extension, and audio/mpeg is used when the name
        // gives none.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three flags is true, the one matching the type, and IS_MUSIC stays
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The content Uri is chosen from the file's path, so a file on external storage goes into
        // the external audio table.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null)
            throw new IOException("MediaStore refused " + file);
        // The default then points at the new row, through the Uri that the insert returned.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
