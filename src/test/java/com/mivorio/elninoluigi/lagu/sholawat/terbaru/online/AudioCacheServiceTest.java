/*
 * Tests AudioCacheService's download, delete, save-and-load and cancel paths against an HTTP
 * server on a free local port. A DOWNLOAD intent makes the service start FileDownloader. The tests
 * take that request from the shadow application, run FileDownloader.onHandleIntent themselves on
 * the test thread or on a worker, then idle the main looper so the results posted back reach the
 * service. Two latches pace the slow download: one opens once the first mebibyte is sent, and the
 * other lets the server send the rest.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's extra keys; "FROM_URI" and "FILENAME" are appended to it.
     */
    private static final String EXTRA = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.";
    private static final byte[] AUDIO = "ID3 sholawat audio".getBytes();

    /**
     * Opened by the server's thread once 1 MiB of /slow.mp3 has been sent, so the test cancels
     * only while the transfer is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Opened by the test after cancelling, or by tearDown, so the slow handler never waits past
     * its 10 second limit.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // A .mp3 path that answers with an HTML content type, so the service has to judge the
        // answer by its type rather than its name.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 6 is the byte length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        // 1 MiB, then waits for the test to cancel, then 3 MiB more.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 4 << 20 = 4 MiB, the 1 MiB sent first plus the 3 MiB sent
            // after release.
            exchange.sendResponseHeaders(200, 4 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception ex) {
                // the client stopped reading
            }
        });
        server.start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The service is only created; the tests call onStartCommand on it directly instead of
        // starting or binding it.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, so its thread ends along with the
        // server.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action, String fromUrl) {
        return new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action." + action, null,
                app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUrl);
    }

    /** Takes the request that the service handed to FileDownloader. */
    private Intent nextDownloaderIntent() {
        Intent request = shadowOf(app).getNextStartedService();
        // The request must go to FileDownloader; anything else fails the test here.
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private FileDownloader downloader(Intent request) {
        return Robolectric.buildService(FileDownloader.class, request).create().get();
    }

    private void download(String fromUrl, Intent extras) {
        service.onStartCommand(action("DOWNLOAD", fromUrl).putExtras(extras), 0, 1);
        Intent request = nextDownloaderIntent();
        // The download runs on the test thread; idling afterwards delivers what the downloader
        // posted to the main looper.
        downloader(request).onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNoFile(String path) {
        // Neither the final file nor its ".part" temporary may remain.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() {
        String page = url("/page.mp3");

        download(page, new Intent());

        // The HTML answer leaves the entry in the ERROR state and not cached.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isInCache(page));
        assertNoFile(service.getFilePath(page));
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        String track = url("/track.mp3");
        // The entry is set up as a finished download, and its file is written at the path the
        // service computes, so that delete has a real file to remove.
        service.cacheMap.setFilename(track, "track.mp3");
        service.cacheMap.setCached(track, true);
        service.cacheMap.setStatus(track, CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(track));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        service.onStartCommand(action("DELETE", track), 0, 1);

        // Deletion completes off the main thread, so the test polls for up to 500 × 10 ms = 5
        // seconds, idling the main looper each time.
        for (int i = 0; i < 500 && service.isInCache(track); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isInCache(track));
        // The entry is kept but reset to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
    }

    @Test
    public void mapSurvivesSaveAndLoad() {
        String track = url("/track.mp3");
        // Names the file that the save writes and the loader below reads.
        service.selectCache("audio_cache.dat");
        service.cacheMap.setFilename(track, "track.mp3");
        service.cacheMap.setCached(track, true);
        service.cacheMap.setStatus(track, CacheItem.CacheState.DOWNLOADED);
        service.setProgress(track, 42);
        // Emptied so that the next started service is the save request.
        shadowOf(app).clearStartedServices();

        service.onStartCommand(new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Drops the in-memory map, so what findMap returns afterwards can only come from the
        // loaded file.
        AudioCacheService.putMap("audio_cache.dat", null);
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);

        CacheItem item = AudioCacheService.findMap("audio_cache.dat").getItem(track);
        assertEquals("track.mp3", item.filename);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String slow = url("/slow.mp3");
        service.onStartCommand(action("DOWNLOAD", slow), 0, 1);
        Intent request = nextDownloaderIntent();
        FileDownloader downloader = downloader(request);
        // Run on a worker, because the slow handler blocks until the test releases it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(slow);
        // cancelDownload starts FileDownloader with a second intent; delivering it with startId 2
        // while onHandleIntent is still running is how the download learns it was cancelled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The rest of the body is released only after the cancel, and join waits up to 10 seconds
        // for the worker to stop.
        slowRelease.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertNoFile(service.getFilePath(slow));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
    }

    @Test
    public void theFirstCacheSelectedKeepsWhatIsAlreadyTracked() {
        String track = url("/track.mp3");
        service.cacheMap.setFilename(track, "track.mp3");
        service.cacheMap.setStatus(track, CacheItem.CacheState.QUEUED);

        // Selecting the first cache keeps the entries already tracked in memory, so the QUEUED
        // state survives.
        service.selectCache("first_cache.dat");

        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(track).state);
    }
}
