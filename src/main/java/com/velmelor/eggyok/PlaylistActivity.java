/*
 * Subclasses supply the action prefix, the manager service class, the load intent, the holder of
 * the current playlist and the lookup listener, and this base class wires them together. onCreate
 * registers a local receiver for the manager's broadcasts and then starts the load. A not-loaded
 * broadcast sends an expand-and-save request, while loaded or expanded broadcasts fill the list
 * from AudioService. A tap builds an AudioItem under the public Music folder and starts a
 * TrackLookup. postTrackInfo() moves a lookup's outcome onto the UI thread, and endLookup()
 * cancels the lookup when the progress dialog is cancelled or the screen is destroyed.
 */
package com.velmelor.eggyok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

/**
 * A player screen: it loads its playlist through its PlaylistManager, or expands and saves a new
 * one where none is saved yet, lists the tracks, and on a tap looks up the track's info, showing
 * dialog 3 while the lookup runs and dialog 2 with the info text.
 */
abstract class PlaylistActivity extends Activity {
    /**
     * Cleared before each lookup, so withErrorMessage() adds only an error recorded during the
     * current lookup.
     */
    String errorMessage;
    /**
     * The message of dialog 2, read at the moment that dialog is built.
     */
    String infoText = "";

    private final String playlistFilename;
    private Playlist playlist;
    private ArrayAdapter<String> adapter;
    private TrackLookup trackLookup;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the suffix of the action is checked. Both the loaded and the expanded
            // broadcasts fetch the playlist by its id extra.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandNewPlaylist();
            } else {
                showPlaylist(AudioService.getPlaylist(
                        intent.getStringExtra("com.velmelor.eggyok.PlaylistManager.extra.PLAYLIST_ID")));
            }
        }
    };

    PlaylistActivity(String playlistFilename) {
        this.playlistFilename = playlistFilename;
    }

    /** The prefix of the actions and broadcasts of this screen's PlaylistManager. */
    abstract String getActionPrefix();

    abstract Class<?> getManagerClass();

    abstract Intent createLoadIntent(String filename);

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackLookup.AudioResultListener createResultListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> lookUpTrack(position));
        setContentView(list);

        // The actions are the subclass's prefix followed by "broadcast."; for example, a prefix
        // "p." gives "p.broadcast.PLAYLIST_LOADED".
        String broadcast = getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // An intent matches only if all of its categories are in the filter, so this filter
        // accepts broadcasts with no category as well as those carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a reply that comes back quickly is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps late broadcasts from reaching a destroyed screen, and endLookup()
        // marks any running lookup cancelled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        endLookup();
        super.onDestroy();
    }

    private void expandNewPlaylist() {
        // The new playlist takes the file name as its id and the app's name as its name.
        setCurrentPlaylist(new Playlist(playlistFilename, getString(R.string.app_name)));
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        // The four resource ids name the string arrays for the files, titles, descriptions and
        // types of the new tracks.
        intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves both the list and the current playlist as they were.
        if (playlist != null) {
            this.playlist = playlist;
            adapter.clear();
            adapter.addAll(playlist.titles);
        }
    }

    private void lookUpTrack(int position) {
        // Track files are resolved relative to the shared public Music directory.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // position indexes titles and tracks alike. A tap is only possible once showPlaylist() has
        // filled the list, so playlist is set by then.
        AudioItem item = new AudioItem(playlist.titles[position], new File(music, playlist.tracks[position]).getPath());
        errorMessage = null;
        // Dialog 3 is the indeterminate progress dialog; cancelling it ends the lookup.
        showDialog(3);
        trackLookup = new TrackLookup(item, createResultListener(item));
        trackLookup.start();
    }

    /** Ends the lookup in progress, if any. */
    final void endLookup() {
        if (trackLookup != null) {
            // cancel() only sets a flag, so the thread still runs to its end and then reports the
            // cancel to its listener.
            trackLookup.cancel();
            trackLookup = null;
        }
    }

    /**
     * Reads the tag of the file found and posts it to listener; posts notFound where the lookup
     * found no file, and failed where the file could not be read.
     */
    final void postTrackInfo(TrackResult result, TrackInfoListener listener, Runnable notFound, Runnable failed) {
        // A null result means the lookup found no file.
        if (result == null) {
            runOnUiThread(notFound);
            return;
        }
        try {
            // The tag is read on the calling thread, and only the outcome is posted to the UI
            // thread. A file without a tag posts null to the listener.
            TrackInfo trackInfo = TrackInfo.read(result.file);
            runOnUiThread(() -> listener.onTrackInfo(trackInfo));
        } catch (IOException e) {
            runOnUiThread(failed);
        }
    }

    /** The info text followed by the error recorded during the lookup, if any. */
    final String withErrorMessage(String text) {
        // With errorMessage "E", the text "Artist" becomes "Artist", then a line break, then "E".
        return errorMessage != null ? text + "\n" + errorMessage : text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // setMessage takes infoText as it stands when the dialog is built.
            return new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(cancelled -> endLookup());
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
