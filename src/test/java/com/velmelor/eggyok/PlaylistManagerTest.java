/*
 * Drives each of three playlist manager IntentServices with the intents a client would send, and
 * checks the broadcasts they answer with and the playlist they leave behind. Each run gets a
 * service class, its action prefix, its factory for load intents, a getter and setter for its
 * current playlist, and whether expanding keeps the tracks already present. listen registers one
 * local receiver that collects every answer into broadcasts. send clears that list, runs
 * onHandleIntent directly on the test thread, idles the main looper so the queued broadcasts
 * arrive, and turns each answer into "ACTION STATUS".
 */
package com.velmelor.eggyok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each of the three PlaylistManager services, driven by its own intents as a client drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this fixed prefix for all three managers, while action names come from each
     * manager's getActionPrefix.
     */
    private static final String EXTRA = "com.velmelor.eggyok.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {Audioplayer_1606827118_9a1c6b841c_PlaylistManager.class,
                        Audioplayer_1606827118_9a1c6b841c_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1606827118_9a1c6b841c_PlaylistManager::createLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1606827118_9a1c6b841c_PlaylistManager::getSharedPlaylist,
                        (Consumer<Playlist>) Audioplayer_1606827118_9a1c6b841c_PlaylistManager::setSharedPlaylist, true},
                new Object[] {Audioplayer_1606828099_8485804dc0_PlaylistManager.class,
                        Audioplayer_1606828099_8485804dc0_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1606828099_8485804dc0_PlaylistManager::createLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1606828099_8485804dc0_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1606828099_8485804dc0_PlaylistManager::setCurrentPlaylist, false},
                new Object[] {Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.class,
                        Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager::buildLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager::setCurrentPlaylist, false});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * True where expanding appends the resource tracks after the ones the current playlist already
     * has; false where they replace them.
     */
    private final boolean keepsStartingTracks;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen and cleared at the start of each send.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix,
            BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, boolean keepsStartingTracks) {
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.current = current;
        this.setCurrent = setCurrent;
        this.keepsStartingTracks = keepsStartingTracks;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter lacking a category that an intent carries rejects that intent, so this lets
        // answers that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Explicit intent: the component is the manager class under test, and there is no data
        // URI.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent expandIntent(String filename) {
        // Names the four string-array resources to expand from and asks for a save afterwards, so
        // a successful run answers EXPANDED then SAVED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends intent to the service and returns the broadcasts it answered with, as "ACTION STATUS". */
    private List<String> send(Intent intent) {
        // Each call builds a fresh service instance; the cancel test instead reuses one through
        // the two-argument overload.
        return send(Robolectric.buildIntentService(manager, intent).create().get(), intent);
    }

    private List<String> send(IntentService service, Intent intent) {
        broadcasts.clear();
        // onHandleIntent is protected, hence reflection; calling it here runs it synchronously, so
        // its broadcasts are queued before the idle below.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Local broadcasts sent with sendBroadcast are delivered through the main looper, so they
        // reach the receiver only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips prefix plus "broadcast.", so an ERROR broadcast with status ERROR_LOADING
            // becomes "ERROR ERROR_LOADING"; with no status, only the action is kept.
            answers.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return answers;
    }

    private Playlist startingPlaylist() {
        Playlist playlist = new Playlist("trip", "Road trip");
        playlist.author = "Ann";
        playlist.tracks = new String[] {"intro.mp3"};
        playlist.titles = new String[] {"Intro"};
        playlist.types = new String[] {"audio/mpeg"};
        playlist.descriptions = new String[] {"Hello"};
        return playlist;
    }

    @Test
    public void expandsSavesAndLoadsBackFresh() {
        setCurrent.accept(startingPlaylist());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent("trip.playlist")));

        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // With the starting track kept, the expected list is intro.mp3 followed by the first three
        // resource files; otherwise it is the resource files alone.
        String[] expected = keepsStartingTracks
                ? new String[] {"intro.mp3", files[0], files[1], files[2]} : files;
        // The expanded playlist is also readable from AudioService under the id "trip".
        assertArrayEquals(expected, AudioService.getPlaylist("trip").tracks);

        // Clearing the current playlist makes the check below show that the load filled it from
        // the saved file.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(loadIntent.apply(app, "trip.playlist")));
        Playlist loaded = current.get();
        assertEquals("trip", loaded.id);
        assertEquals("Road trip", loaded.name);
        assertArrayEquals(expected, loaded.tracks);
        // The last loaded title must be the third resource title, so titles were stored in the
        // same order as the tracks.
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[2], loaded.titles[expected.length - 1]);
        assertEquals(AudioService.getPlaylist("trip").tracks.length, loaded.tracks.length);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // Loading a file that was never written answers NOT_LOADED with status NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(loadIntent.apply(app, "missing.playlist")));

        setCurrent.accept(startingPlaylist());
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        File file = app.getFileStreamPath("old.playlist");
        // Backdates the saved file by two days (172,800,000 ms), twice the one-day
        // MAX_AGE_MILLISECS sent next, so that load answers STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD")
                .putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // The same two-day-old file loads through the manager's own load intent, so that intent
        // does not reject it as stale.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(loadIntent.apply(app, "old.playlist")));

        // An empty file answers NOT_LOADED with ERROR_LOADING. An empty filename instead answers
        // with the ERROR action, carrying the same status.
        app.openFileOutput("notes.playlist", Context.MODE_PRIVATE).close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(loadIntent.apply(app, "notes.playlist")));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(loadIntent.apply(app, "")));
    }

    @Test
    public void expandAndSaveReportErrors() {
        setCurrent.accept(null);
        // Expanding with no current playlist answers only ERROR_EXPANDING, with no save following.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expandIntent("trip.playlist")));

        setCurrent.accept(startingPlaylist());
        // An empty filename fails the save, while a real one answers PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", "trip.playlist")));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        setCurrent.accept(startingPlaylist());
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", "trip.playlist"));

        Intent cancel = intent("CANCEL");
        IntentService service = Robolectric.buildIntentService(manager, cancel).create().get();
        // The cancel goes through onStartCommand rather than onHandleIntent. The same instance
        // then handles the load and the expansion, and each answers with a cancelled status.
        service.onStartCommand(cancel, 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), send(service, loadIntent.apply(app, "trip.playlist")));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), send(service, expandIntent("trip.playlist")));
    }
}
