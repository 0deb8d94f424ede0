package com.velmelor.eggyok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists one intent at a time on a worker
 * thread, recording each status change in shared preferences and reporting outcomes by local
 * broadcast.
 */
public class Audioplayer_1606828099_8485804dc0_PlaylistManager
    extends IntentService
{

    /** An object that knows how to expand a playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** An object that knows how to load and save a playlist to persistent storage. */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Manager used to send the playlist broadcasts to receivers within this application.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** The <code>Playlist</code> most recently loaded or expanded. */
    private static Playlist currentPlaylist;

    /** A cancel request has been received. */
    private volatile boolean cancelled;

    /**
     * The action code for requesting a playlist be loaded, i.e. read and parsed by the
     * <code>PlaylistManager</code>.
     */
    private static final String ACTION_LOAD =
        "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager.action.LOAD";

    /**
     * The code for an integer extra giving the id of the string array resource holding the
     * file of each track of the expanded playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.velmelor.eggyok.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The code for a string extra giving the filename from which the <code>Playlist</code> is
     * loaded, or under which it is saved.
     */
    public static final String EXTRA_FILENAME =
        "com.velmelor.eggyok.PlaylistManager.extra.FILENAME";

    /**
     * The code for a long extra giving the maximum age, in milliseconds, in order for a
     * <code>Playlist</code> to be loaded. If the physical file from which the
     * <code>Playlist</code> is obtained is older than this the status is set to
     * <code>PlaylistStatus.STALE</code> and the playlist is not loaded. Zero loads any age playlist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.velmelor.eggyok.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The value used when an intent has no {@link #EXTRA_MAX_AGE_MILLISECS} extra. Equal to
     * 1,000 * 60 * 60 * 24 = 86,400,000 milliseconds (=1 day).
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * The action code for cancelling any loading or expansion in progress and stopping this
     * service. It is handled in <code>onStartCommand()</code>, since intents are processed by
     * <code>onHandleIntent()</code> on a worker thread one after the other.
     */
    private static final String ACTION_CANCEL =
        "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager.action.CANCEL";

    /**
     * The code for a string extra giving the identifier of the <code>Playlist</code> a broadcast
     * refers to.
     */
    public static final String EXTRA_PLAYLIST_ID =
        "com.velmelor.eggyok.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The code for an integer extra giving the id of the string array resource holding the
     * title of each track of the expanded playlist.
     */
    public static final String EXTRA_TRACK_TITLES_RES_ID =
        "com.velmelor.eggyok.PlaylistManager.extra.TITLES_RES_ID";

    /** The code for an integer extra giving the id of the string array resource holding the
     * description of each track of the expanded playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.velmelor.eggyok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The code for a boolean extra indicating whether the <code>Playlist</code> should be saved after being expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.velmelor.eggyok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The code for an integer extra giving the id of the string array resource holding the
     * type of each track of the expanded playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.velmelor.eggyok.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The code for a string extra giving the status to which the <code>PlaylistManager</code> service has been set. */
    public static final String EXTRA_STATUS =
        "com.velmelor.eggyok.PlaylistManager.extra.STATUS";

    /**
     * The action code for requesting the current playlist be expanded, and, if
     * <code>EXTRA_SAVE_AFTER_EXPANDING</code> is set and a filename is given, saved afterwards.
     */
    private static final String ACTION_EXPAND =
        "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager.action.EXPAND";

    /**
     * The action code for saving a playlist.
     */
    private static final String ACTION_SAVE =
        "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager.action.SAVE";

    /** The current status to which the <code>PlaylistManager</code> service has been set. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Creates a <code>PlaylistManager</code> object. */
    public Audioplayer_1606828099_8485804dc0_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent().
        super("Audioplayer_1606828099_8485804dc0_PlaylistManager");
    }

    /**
     * Creates and returns an intent with specified parameters for requesting that the given
     * <code>Context</code>'s <code>PlaylistManager</code> load the playlist with name
     * <code>filename</code>.
     *
     * @param context The context in which the <code>PlaylistManager</code> will be called.
     * @param filename The name of the file to load.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1606828099_8485804dc0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // And specify that any age playlist can be loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a <code>Playlist</code> from persistent storage on the device, and returns that
     * <code>Playlist</code> to the caller.
     *
     * @param filename The file name to use for the playlist.
     * @param maxAgeMilliSecs The maximum age of the physical file from which the <code>Playlist</code>
     * is obtained that is acceptable if the playlist is to be loaded (if older than this, the status is set to
     * <code>PlaylistStatus.STALE</code>, and null is returned).
     *
     * @return The loaded <code>Playlist</code>, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A new store replaces any earlier one so that onDestroy() and a cancel request act on the
        // load now running.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is read before opening, so the age compares the file timestamp with the
                // moment the load began.
                final long nowMillis = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled open returns null without changing the status, which stays LOADING
                // as set by onHandleIntent(); a failed one sets ERROR_LOADING.
                if ((playlistStore.isCancelled()) || (playlistStore.isFailed())) {
                    // No playlist available.
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {
                    final long fileAge = nowMillis -
                        playlistStore.timestamp;
                    // With maxAgeMilliSecs 86,400,000, a file stamped 90,000,000 ms ago is STALE,
                    // and so is one stamped in the future; a limit of zero or less accepts any
                    // timestamp.
                    if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                        // The file to load from has too old, or a future, modification time.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.load(this);
                        // FRESH is set before AudioService is told, so anything reading
                        // getStatus() from that callback already sees the new status.
                        setStatus(PlaylistStatus.FRESH);

                        // Everything's OK.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status to which the <code>PlaylistManager</code> has been set in the given context.
     *
     * @param context The caller's <code>Activity</code> context.
     *
     * @return The status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the preference set by the PlaylistManager itself.
        final SharedPreferences prefs = context.getSharedPreferences(
            "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf() throws IllegalArgumentException if the stored string names no
            // PlaylistStatus constant, so the stored text must always come from name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every broadcast action sent by this service is this prefix plus "broadcast." and a suffix,
     * so receivers must register for the full string.
     */
    public static String getActionPrefix() {
        return "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager.";
    }

    /**
     * Sets the playlist currently subject to active control or display in the application to the given one.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so the current playlist is shared across service instances and
        // outlives the service while the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves a <code>Playlist</code> to persistent storage with a specified file name. If the
     * playlist or the file name is missing, or saving fails, an error status is set and broadcast.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist as.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename and an empty filename all lead to ERROR_SAVING and an
        // error broadcast instead of a save attempt.
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the error status and error broadcast below for the
                    // failure paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If we get to here then a playlist or filename was not specified, or an error occurred
        // while saving the playlist.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status to given one.
     *
     * @param status The new status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The volatile field is read by onDestroy() on the main thread while this runs on the
        // worker thread.
        this.status = status;

        // Also save the status as a preference so that it can be read by getStatus().
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that a playlist has been saved.
     *
     * @param filename The filename to which it has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Also add an extra giving the filename the playlist has been saved to.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast an intent to notify receivers that the playlist has been saved.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a status as a preference in the context of this application.
     *
     * @param key The preference to save.
     * @param status The status to give that preference
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        // The status is stored as a preference so that it can still be read by callers after
        // this service has finished.
        final SharedPreferences prefs = getSharedPreferences(
            "com.velmelor.eggyok.Audioplayer_1606828099_8485804dc0.PlaylistManager",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((prefs != null) && ((editor = prefs.edit()) != null)) {
            editor.putString(key, status.name());
            // commit() writes synchronously, so the status is on disk before the caller goes on to
            // broadcast it.
            editor.commit();
        }
    }

    /**
     * Broadcasts that a <code>Playlist</code> could not be loaded, expanded or saved, or that loading
     * or expanding it has been cancelled, for the reason given by the status contained in
     * <code>PlaylistManager.extra.STATUS</code>.
     *
     * @param filename The filename involved, or null if there was no file involved.
     * @param playlistId The <code>Playlist</code> identifier involved, or null if there was no
     * <code>Playlist</code> involved.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the status already set, so callers must call setStatus() before
        // broadcastError().
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the <code>Playlist</code> most recently loaded or expanded, or null if no
     * <code>Playlist</code> has been loaded or expanded previously.
     *
     * @return The playlist, or null if one has not been loaded or expanded before.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the current playlist is being expanded, or false otherwise.
     *
     * @param context The context whose preferences hold the status.
     *
     * @return Whether the current playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted preference rather than the field, so they work from any
        // component and after the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist is being loaded or expanded, or false otherwise.
     *
     * @param context The context whose preferences hold the status.
     *
     * @return Whether the current playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the current playlist is being saved or expanded, or false otherwise.
     *
     * @param context The context whose preferences hold the status.
     *
     * @return Whether the current playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, since every broadcast method dereferences this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ask any loading or expansion to terminate at the next safe moment.

        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
            ((playlistStore.isActive()) || (playlistStore.isPending()))) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (playlistExpander != null) {
            if ((playlistExpander.isActive()) || (playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents arrive here one by one on the worker thread; a CANCEL is acted on earlier,
            // in onStartCommand().
            if (ACTION_LOAD.equals(action)) {
                // Do load operation here.
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) &&
                    (!("".equals(filename)))) {
                    playlist = loadPlaylist(filename,
                        maxMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // Check whether a cancel request has been received, or loading or expansion has
                // been cancelled.
                if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) ||
                    ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                } else if (playlist != null) {

                    if (playlist != null) {
                        // Broadcast an intent to notify receivers that the new playlist been loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist to the new one.
                        setCurrentPlaylist(playlist);

                        // Also add an extra giving the filename the playlist has been loaded from.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // And in particular the <code>Playlist</code> identifier.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast an intent to notify receivers that the new playlist has been loaded.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The possible reasons we get to here are that either the playlist couldn't be loaded
                    // because of a read error, the file on disk behind the request had too old a modification
                    // timestamp, or no playlist existed for this request. Add an extra indicating the actual
                    // reason (i.e. status).
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                    // Also add an extra giving the filename of the playlist that could not be loaded.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast an intent to notify receivers that the new playlist could not be loaded.
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Do the expand operation here.
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }
                final String playlistId = currentPlaylist.id;

                // Read the resources and options for this request.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
                final int titlesResId = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist() then reports ERROR_SAVING
                // for it.
                final boolean saveAfterExpansion =
                    (!("".equals(filename)))
                        && ((intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                // The cancelled flag is never cleared, so after one CANCEL every later expand
                // request on this instance is refused.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if ((currentPlaylist != null) && (getResources() != null)) {
                    playlistExpander = new Playlist.PlaylistExpander(
                        currentPlaylist.id,
                        currentPlaylist.name);
                    if (playlistExpander != null) {
                        // An id of zero, the default when an extra is absent, makes
                        // getStringArray() throw Resources.NotFoundException.
                        final String[] files = getResources().getStringArray(filesResId);
                        final String[] descriptions = getResources()
                            .getStringArray(descriptionsResId);
                        final String[] titles = getResources().getStringArray(titlesResId);
                        final String[] trackTypes = getResources().getStringArray(
                            trackTypesResId);
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.artwork = currentPlaylist.artwork;
                        playlist = playlistExpander.setTrackData(files, titles, descriptions, trackTypes)
                            .expand();
                    }
                }

                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    // The playlist expansion has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else if (playlist != null) {

                    // Everything's OK.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, which becomes current further
                    // down.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast an intent to notify receivers that the new playlist been expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        // Also add an extra giving the new <code>Playlist</code>'s identifier.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast an intent to notify receivers that the new playlist has been expanded.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpansion) {
                        // Saving happens after the EXPANDED broadcast, so receivers can see
                        // EXPANDED before SAVING or SAVED.
                        savePlaylist(playlist, filename);
                    }
                } else {

                    // If we get to here then an error occurred while trying to expand the playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Do the save operation here.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent() would reach this intent
            // only after the queued intents before it had been handled.
            if (ACTION_CANCEL.equals(action)) {
                // Set a flag so that the processing of queued intents can be terminated, ask any
                // loading or expansion in progress to stop, and stop this service.

                this.cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, which onHandleIntent() later
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
