package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The MediaStore: keeps the rows inserted into it. */
    public static class MediaProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final List<String> replies = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setRingtone(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio271952");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefault() throws Exception {
        File track = File.createTempFile("sholawat", ".mp3");
        byte[] audio = "ID3 sholawat".getBytes();
        Files.write(track.toPath(), audio);

        setRingtone(new AudioItem(Uri.fromFile(track).toString(), "Sholawat", null, AudioItem.Source.REMOTE),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(0));
        ContentValues row = MediaProvider.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(1, ContentUris.parseId(ringtone));
    }

    @Test
    public void aStreamHasNoFileToCopy() throws Exception {
        setRingtone(new AudioItem("http://127.0.0.1/live", "Live", null, AudioItem.Source.STREAM),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ERROR, replies.get(0));
        assertTrue(MediaProvider.rows.isEmpty());
    }
}
