/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer that serves four paths:
 * a whole audio body, a small HTML page, a body held back halfway, and a body cut short. Each test
 * builds a fresh service with start(), which also registers a receiver that logs every cache
 * broadcast in heard and every progress value from the download notification. It then drives the
 * service through started intents or its CacheController methods and checks the files, the cache
 * state and the broadcasts. The release latch lets a test decide when the held-back body finishes,
 * and tearDown opens it so that no server thread is left waiting.
 */
package com.velmelor.eggyok;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's intent actions, its broadcasts and its extras, which are joined
     * with names such as DOWNLOAD or DOWNLOADED.
     */
    private static final String ACTION = "com.velmelor.eggyok.AudioCache.action.";
    private static final String BROADCAST = "com.velmelor.eggyok.AudioCache.broadcast.";
    private static final String PROGRESS = "com.velmelor.eggyok.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA = "com.velmelor.eggyok.extra.";
    /**
     * 300 KiB, which is 307200 bytes, large enough that a download reports progress before it
     * ends.
     */
    private static final byte[] BODY = new byte[300 * 1024];

    static {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(BODY);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Counted down once, either by a test or by tearDown; answer() waits on it before it sends the
     * rest of a held-back body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every broadcast the receiver hears, in arrival order, across all services started in one
     * test.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
            if (PROGRESS.equals(intent.getAction())) {
                // Reads the download notification as it stands when the broadcast arrives, so
                // progress records each step the service showed.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };
    /**
     * The progress maximum from the latest progress broadcast.
     */
    private int max;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // first equals the full length, so the whole body goes out without waiting on the latch.
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", BODY, BODY.length));
        // 7 is the length of "<html/>", so this page is also sent in one piece.
        server.createContext("/page.html", exchange -> answer(exchange, "text/html", "<html/>".getBytes(UTF_8), 7));
        // Only the first 64 KiB (65536 bytes) go out; the remaining 241664 bytes wait for release,
        // so the download stays running until then.
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", BODY, 64 * 1024));
        // The headers announce 307200 bytes, but only 1024 are written before the exchange closes,
        // so the client sees a body that ends short.
        server.createContext("/cut.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY, 0, 1024);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The latch is opened first so that any handler blocked in answer() returns before the
        // server stops with no delay.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Sends headers with the full length, writes the first bytes and flushes them so the client
     * sees them at once. The rest is sent only if the latch opens within 10 seconds; otherwise the
     * stream closes with the body short.
     */
    private void answer(HttpExchange exchange, String type, byte[] body, int first) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, first);
            out.flush();
            if (first < body.length && release.await(10, TimeUnit.SECONDS)) {
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** A new service, as a client binds to it; the test's receiver hears after the service's own. */
    @SuppressWarnings("unchecked")
    private CacheController start() {
        // An earlier service is destroyed so that each call yields a service with fresh state.
        if (service != null) {
            service.destroy();
        }
        service = Robolectric.buildService(AudioCacheService.class, new Intent(app, AudioCacheService.class)).create();
        IntentFilter filter = new IntentFilter(PROGRESS);
        // The receiver hears the seven cache broadcasts plus the downloader's progress broadcast.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering before registering keeps the receiver from being added twice when a test
        // calls start() again.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The binder hands back the service itself, which the tests drive as a CacheController.
        return ((ServiceBinder<AudioCacheService>) service.get().onBind(null)).getService();
    }

    private void send(String action, String extra, String value) {
        // Delivers the intent as a start command with flags 0 and start id 1.
        service.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
        // Idling the main looper runs work posted to the main thread, such as local broadcasts,
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String download(CacheController cache, String url) {
        send("DOWNLOAD", "FROM_URI", url);
        // The download must end cached; the returned path is where the service keeps the file.
        StartedServices.run();
        assertTrue(cache.isCached(url));
        return cache.getPath(url);
    }

    /**
     * Returns the first broadcast heard with the given name, or null if there is none.
     */
    private Intent heard(String name) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(BROADCAST + name)) {
                return intent;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Runs the main looper on each round and polls every 10 ms, failing the test if done is
        // still false after 10 seconds.
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private Intent nextStarted() {
        // Takes the next start intent recorded by Robolectric's shadow application, or null if
        // there is none.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void downloadWritesTheCacheFileWithProgressThenAnswersAlreadyInCache() throws IOException {
        CacheController cache = start();
        String url = base + "/song.mp3";

        send("DOWNLOAD", "FROM_URI", url);
        // The service goes to the foreground as soon as the download request arrives.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        StartedServices.run();

        assertEquals(url, heard("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = heard("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // A first progress value below 307200 shows that at least one report came before the end;
        // the last value and the maximum both equal the full length.
        assertTrue(progress.get(0) < BODY.length);
        assertEquals(BODY.length, (int) progress.get(progress.size() - 1));
        assertEquals(BODY.length, max);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());

        // A second request for the same URL is answered from the cache: it starts no downloader
        // and leaves no notification.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());
        assertNull(nextStarted());
    }

    @Test
    public void htmlOrCutShortAnswerEndsInErrorNamingTheUrl() {
        CacheController cache = start();
        String cut = base + "/cut.mp3";
        // The cut body is checked first and must not leave the URL cached.
        send("DOWNLOAD", "FROM_URI", cut);
        StartedServices.run();
        assertEquals(cut, heard("ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(cache.isCached(cut));

        heard.clear();
        String url = base + "/page.html";

        send("DOWNLOAD", "FROM_URI", url);
        StartedServices.run();

        Intent error = heard("ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unacceptable MIME type: text/html", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The HTML answer is refused by its MIME type, and the item ends in ERROR with its partial
        // file removed.
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getPartialPath(url)).exists());
        assertNull(heard("DOWNLOADED"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws InterruptedException {
        CacheController cache = start();
        String url = base + "/slow.mp3";
        // download() queues the transfer and records a start intent for FileDownloader, which the
        // test then runs by hand.
        assertTrue(cache.download(url, false, false, null));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(nextStarted(), 0, 1);
        // Waiting for the first progress report ensures the first 64 KiB have arrived and the
        // transfer is in flight before the cancel.
        await(() -> !progress.isEmpty());

        // Cancelling records a CANCEL start intent for the downloader, which is delivered with
        // start id 2 while the body is still held back.
        cache.cancelDownload(url);
        Intent cancel = nextStarted();
        assertEquals("com.velmelor.eggyok.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        // The latch opens only after the cancel, so the transfer is still running when CANCEL
        // arrives; the rest of the body then lets the download thread finish.
        release.countDown();
        await(() -> cache.getItem(url).state == CacheItem.CacheItemState.CANCELLED);
        downloader.destroy();

        // Neither the finished file nor the partial file may remain after the cancel.
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPartialPath(url)).exists());
        assertNull(heard("DOWNLOADED"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        CacheController cache = start();
        String url = base + "/song.mp3";
        String path = download(cache, url);

        send("DELETE", "FROM_URI", url);
        // The delete is awaited rather than checked at once, since the DELETED broadcast need not
        // arrive within the first idle.
        await(() -> heard("DELETED") != null);

        assertEquals(url, heard("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, heard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheIsLoadedByAFreshServiceInTheSameOrder() throws IOException {
        String name = "saved.cache";
        // The name is registered before start() so the new service can save under it.
        AudioCacheService.registerCache(name, null);
        CacheController cache = start();
        String url = base + "/song.mp3";
        String path = download(cache, url);
        // Together with the download, these two calls give three tracked items, so the saved text
        // has three lines, with the downloaded URL first and followed by a tab.
        cache.setItemProgressState(base + "/b.mp3", 5, CacheItem.CacheItemState.QUEUED);
        cache.setItemFlag(base + "/c.mp3", true);

        send("SAVE_CACHE", "FILENAME", name);
        StartedServices.run();

        assertEquals(name, heard("SAVED").getStringExtra(EXTRA + "FILENAME"));
        String text = new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), UTF_8);
        assertEquals(3, text.split("\n").length);
        assertTrue(text.startsWith(url + "\t"));
        StringWriter reread = new StringWriter();
        // Reading the file back and writing it out again must give the same text, so the load and
        // save formats match.
        AudioCacheLoader.read(app, name).write(reread);
        assertEquals(text, reread.toString());

        AudioCacheService.registerCache(name, null);
        CacheController fresh = start();
        // The fresh service already tracks one item before it loads the file, and that item is
        // still tracked afterwards.
        fresh.setItemState(base + "/earlier.mp3", CacheItem.CacheItemState.READY);
        fresh.selectCache(name);
        StartedServices.run();

        assertEquals(name, heard("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getPath(url));
        assertTrue(fresh.isTracked(base + "/earlier.mp3"));
    }

    @Test
    public void mergeTakesInAnotherFileOnce() throws IOException, InterruptedException {
        String other = "other.cache";
        AudioCacheService.registerCache(other, null);
        String url = base + "/other.mp3";
        // Builds a cache file of one cached, flagged item directly, without going through the
        // service.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath(url, "/music/other.mp3");
        map.setFlag(url, true);
        AudioCacheSaver.write(app, other, map);
        CacheController cache = start();
        cache.setItemState(base + "/current.mp3", CacheItem.CacheItemState.READY);

        cache.mergeCache(other);
        StartedServices.run();
        // The merged file is deleted once read, and the test waits for that before checking the
        // cache.
        await(() -> !app.getFileStreamPath(other).exists());

        assertEquals(other, heard("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(url));
        assertEquals("/music/other.mp3", cache.getPath(url));
        assertTrue(cache.isTracked(base + "/current.mp3"));

        // Merging the same name again, after the file has been written anew, starts no service, so
        // a file is taken in only once.
        AudioCacheSaver.write(app, other, map);
        cache.mergeCache(other);
        assertNull(nextStarted());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String first = "first.cache";
        String second = "second.cache";
        AudioCacheService.registerCache(first, null);
        AudioCacheService.registerCache(second, null);
        CacheController cache = start();
        // The download is requested while the first file is selected.
        cache.selectCache(first);
        StartedServices.run();
        String url = base + "/song.mp3";
        assertTrue(cache.download(url, false, false, null));
        String path = cache.getPath(url);

        // The second file is selected before the started work runs, yet the finished download is
        // recorded in the first file and not in the current cache.
        cache.selectCache(second);
        StartedServices.run();

        assertEquals(url, heard("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isTracked(url));
        AudioCacheMap saved = AudioCacheLoader.read(app, first);
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.getState(url));
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cachePastItsSizeEvictsTheEldestItem() {
        CacheController cache = start();
        String url = base + "/song.mp3";
        String path = download(cache, url);

        // Together with the downloaded item, this adds items up to exactly defaultCacheSize(),
        // which still deletes nothing; with a size of 10 that is the song plus 1.mp3 to 9.mp3.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemState(base + "/" + i + ".mp3", CacheItem.CacheItemState.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(heard("DELETED"));
        // One item past the size evicts the eldest, the downloaded song, and deletes its file,
        // while 1.mp3 is kept.
        cache.setItemState(base + "/last.mp3", CacheItem.CacheItemState.READY);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(url, heard("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, heard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isTracked(url));
        assertTrue(cache.isTracked(base + "/1.mp3"));
    }
}
