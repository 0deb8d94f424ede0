/*
 * Keeps an in-memory map of downloaded audio items for the selected cache file, and drives the
 * other services that act on it. FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write a cache file, and AudioCacheUpdater records downloads that belong
 * to a file other than the active one. Requests come in through onStartCommand or the public
 * methods of a bound client. Results come back as local broadcasts to four inner receivers, which
 * update item states and send AudioCache events of their own. Maps are shared across the process
 * in a static registry keyed by cache filename: a map is put there before it is saved and looked
 * up there after a load. A count of active downloads keeps the service in the foreground with one
 * progress notification, and when the count reaches zero the cache is saved if it changed since
 * the last completed save.
 */
package com.velmelor.eggyok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the cache of downloaded audio files.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Set in onCreate. Every event this service sends and receives goes through it, so the events
     * stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Used to repost the foreground notification in place as progress broadcasts arrive.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by buildNotification, then changed and rebuilt for each update, so text set by
     * one caller stays until another caller replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by all instances, keyed by cache filename and created on the first registration.
     * Because it is static it outlives onDestroy, so a registered map is still there when the
     * service is created again.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to, and empty until one is selected.
     * download() stamps it on every request so that results can be matched back to this map.
     */
    private String currentFilename = "";

    /**
     * Size passed to every AudioCacheMap this service creates: the field initializer, switchCache
     * and onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * URLs whose downloads are counted in activeDownloads. It is set to null rather than left
     * empty, so readers must go through isPending or check for null.
     */
    private Set<String> pendingUrls;
    /**
     * Number of download slots holding the service in the foreground. Each release path lowers it
     * and clamps it at zero; reaching zero calls saveCache and stopForeground.
     */
    private int activeDownloads;
    /**
     * Each call counts one more slot. The notification id is always the same, so repeated calls
     * replace a single notification instead of adding new ones.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds or replaces the map for a filename, or removes the entry when cacheMap is null. A null
     * or empty filename is ignored. The ConcurrentHashMap is created on the first registration.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Records in private preferences, under "notfound_" plus the filename, that a cache file was
     * merged or could not be found. mergeCache reads the same key and then skips that file.
     * apply() writes in the background without blocking.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean( "notfound_" + filename, true );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Filename of the save in progress, or empty when none. It stops a second save of the same
     * file from starting, and lets the saver receiver ignore results for any other name.
     */
    private String savingFilename;
    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null, or that same file is
     * already being saved. The intent carries only the filename, so the map is first put in the
     * static registry under that name. savingTime records when this save started.
     */
    private void startSaver(String filename, AudioCacheMap data) {
        if (filename != null && filename.length() > 0 && data != null && !filename.equals(savingFilename)) {
            Intent saverService = new Intent( this, AudioCacheSaver.class );

            registerCache( filename, data );

            saverService.putExtra( "com.velmelor.eggyok.extra.FILENAME", filename );

            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // On Android O and later this uses startForegroundService, so the saver must call
            // startForeground within the system's time limit.
            ContextCompat.startForegroundService(this, saverService);
        }
    }

    /**
     * Filename of the normal load in progress, or empty when none. Cancel, error and not-found
     * results from the loader act only when their filename matches it.
     */
    private String loadingFilename;
    /**
     * Starts AudioCacheLoader for a normal load, ignoring an empty name and a repeat of the load
     * already in progress. A matching queuedFilename is cleared so that the saver receiver does
     * not start the same load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals( loadingFilename )) {
            Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra("com.velmelor.eggyok.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(loaderService);

            if (filename.equals( queuedFilename )) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Set to the current time on every item status change, after a merge and after a load.
     * hasChanged compares it with savedTime.
     */
    private long changeTime;
    private long savedTime;
    /**
     * Start time of the save in progress. It is copied into savedTime only when that save reports
     * SAVED, so a cancelled or failed save leaves the cache marked as changed.
     */
    private long savingTime;

    /**
     * Changes are unsaved when the last status change came after the start of the last completed
     * save. Both times are taken from System.currentTimeMillis.
     */
    private boolean hasChanged() {
        return changeTime > savedTime;
    }

    /**
     * Optional second listener. It receives each status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private StatusListener statusListener;
    /**
     * Handles deletions reported by a map. Success becomes a DELETED broadcast; failure becomes an
     * ERROR broadcast whose message names the path. It is attached to each map this service
     * adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted( key, path );
            } else {
                broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * Map used before any cache file is selected. onCreate attaches cacheListener to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to every adopted map. Each status change stamps changeTime, which makes the next
     * saveCache write the file. It then broadcasts STATUS_CHANGE with the state's enum name and
     * the item key.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
            changeTime = System.currentTimeMillis();

            final String stateString = state.name();

            Intent intent = new Intent();
            intent.setAction( "com.velmelor.eggyok.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra("com.velmelor.eggyok.extra.STATUS", stateString);
            intent.putExtra("com.velmelor.eggyok.extra.FILE", key);

            broadcastManager.sendBroadcast( intent );

            if (statusListener != null) {
                statusListener.onStatusChanged( key, state );
            }
        }
    };

    /**
     * Creates the builder on the first call, on the "audio_cache" channel made in onCreate, and
     * returns that same builder on later calls. setOnlyAlertOnce keeps the repeated progress
     * updates silent.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle(getString( R.string.status_downloading ))
                    .setCategory( NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Filename of a load waiting for the current save to finish, or empty when none. Every saver
     * result starts that load and clears the name.
     */
    private String queuedFilename = "";
    /**
     * Folds another cache file into the active map. The loader gets MERGE_AND_DELETE, and the
     * loader receiver does the merge when LOADED arrives. The active file and any file already
     * marked not found are skipped. filename must not be null. The loader is started directly
     * rather than through startLoader, so loadingFilename is untouched and a normal load can run
     * at the same time.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            final boolean fileNotFound;

            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
                fileNotFound = sharedPreferences != null
                        && sharedPreferences.getBoolean( "notfound_" + filename, false );
            } else {
                fileNotFound = false;
            }

            if (!fileNotFound && !filename.equals( currentFilename )) {
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra("com.velmelor.eggyok.extra.FILENAME", filename);
                loaderService.putExtra("com.velmelor.eggyok.extra.MERGE_AND_DELETE", true);
                startService(loaderService);
            }
        }
    }

    /**
     * Saves the active map under the given name. startSaver drops the request if the name is empty
     * or that file is already saving.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Handles AudioCacheLoader results. A normal load counts only for the current filename. A
     * merge result, marked with MERGE_AND_DELETE, takes its own path and never touches
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.velmelor.eggyok.AudioCacheLoader.broadcast.LOADED".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra( "com.velmelor.eggyok.extra.MERGE_AND_DELETE", false )) {
                        boolean success = false;
                        // A merge of the active file itself is skipped, which leaves success false
                        // and sends no LOADED broadcast.
                        if (!filename.equals( currentFilename )) {
                            // The merged file's map is looked up in the registry by that file's
                            // name. If nothing is registered under it, the merge does nothing.
                            AudioCacheMap cache = findCache( filename );

                            if (cache != null) {
                                // The listeners are attached so that later changes to the adopted
                                // map are broadcast and stamp changeTime.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheListener;

                                // Example: the active map holds items A and B and the merged
                                // file's map holds C. A and B are copied into the map holding C,
                                // and that map then replaces the active one.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.copyFrom( AudioCacheService.this.cache );
                                }

                                AudioCacheService.this.cache = cache;
                                // Registering the merged map under the active filename means the
                                // next save writes it to that file.
                                registerCache( currentFilename, AudioCacheService.this.cache );

                                // The merged file is then deleted on a background task whose
                                // result is ignored. It is marked not found so mergeCache never
                                // tries it again, and its own registry entry is removed.
                                File file = getFileStreamPath( filename );
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    (new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {}
                                    } )).execute( path );
                                }

                                markNotFound( AudioCacheService.this, filename );

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove( filename );
                                }

                                success = true;
                            }
                        }
                        if (success) {
                            // changeTime is stamped so the next saveCache writes the merged map,
                            // even if no item status changed.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded( filename );
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With save=true, switchCache adopts the registered map for this file. If
                        // that map is a different object from the active one, the active map's
                        // items are copied into it first.
                        switchCache(filename, true);

                        if (filename.equals( queuedFilename )) {
                            queuedFilename = "";
                        }

                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.velmelor.eggyok.AudioCacheLoader.broadcast.CANCELLED".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                // On cancel, loadingFilename is cleared so that the same file can be loaded again
                // later.
                if (filename != null && filename.equals( loadingFilename ) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velmelor.eggyok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                // For a merge, a missing file is recorded so that mergeCache skips it from now on,
                // and no error is broadcast.
                if (intent.getBooleanExtra( "com.velmelor.eggyok.extra.MERGE_AND_DELETE", false )) {
                    markNotFound( AudioCacheService.this, filename );
                } else if (filename != null && filename.equals( loadingFilename )) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.velmelor.eggyok.AudioCacheLoader.broadcast.ERROR".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                // Errors from merge loads are ignored. Only a failed normal load of the file in
                // loadingFilename is reported.
                if (!intent.getBooleanExtra( "com.velmelor.eggyok.extra.MERGE_AND_DELETE", false )
                        && filename != null && filename.equals( loadingFilename ) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which gets the downloads that were started for a
     * cache file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.velmelor.eggyok.AudioCacheUpdater.broadcast.SAVED".equals( action )) {
                String key = intent.getStringExtra( "com.velmelor.eggyok.extra.KEY" );

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra( "com.velmelor.eggyok.extra.PATH" );
                    // release is true only when this URL holds a slot here, so only then is
                    // activeDownloads lowered.
                    onDownloaded( intent, key, path, isPending( key ) );
                }
            } else if ("com.velmelor.eggyok.AudioCacheUpdater.broadcast.CANCELLED".equals( action )) {
                String key = intent.getStringExtra( "com.velmelor.eggyok.extra.KEY" );

                // Cancel releases the URL's slot with the same steps the downloader receiver uses;
                // error below does the same.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove( key );
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Example with two downloads: the first release takes the count from 2 to 1.
                    // The second takes it from 1 to 0, which saves the cache if it changed and
                    // stops the foreground, removing the notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCache();
                        stopForeground( true );
                    }
                }
            } else if ("com.velmelor.eggyok.AudioCacheUpdater.broadcast.ERROR".equals( action )) {
                String key = intent.getStringExtra( "com.velmelor.eggyok.extra.KEY" );

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove( key );
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCache();
                        stopForeground( true );
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each one ends the save in progress, but only when its
     * filename matches savingFilename, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.velmelor.eggyok.AudioCacheSaver.broadcast.SAVED".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                if (filename != null && filename.equals( savingFilename )) {
                    // savedTime is when this save started, so a status change made while it ran
                    // keeps hasChanged true.
                    savedTime = savingTime;

                    Intent intent2 = new Intent();
                    intent2.setAction( "com.velmelor.eggyok.AudioCache.broadcast.SAVED" );
                    intent2.addCategory( Intent.CATEGORY_DEFAULT );
                    intent2.putExtra( "com.velmelor.eggyok.extra.FILENAME", filename );
                    broadcastManager.sendBroadcast( intent2 );
                    savingFilename = "";

                    // A queued load starts only once the save before it has finished, whatever the
                    // result of that save.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);

                        queuedFilename = "";
                    }
                }
            } else if ("com.velmelor.eggyok.AudioCacheSaver.broadcast.CANCELLED".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                // savedTime is not updated on cancel, or on error below, so hasChanged stays true
                // and the next saveCache tries again.
                if (filename != null && filename.equals( savingFilename )) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);

                        queuedFilename = "";
                    }
                }
            } else if ("com.velmelor.eggyok.AudioCacheSaver.broadcast.ERROR".equals( action )) {
                String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );

                if (filename != null && filename.equals( savingFilename )) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on when it was started for the active
     * cache file or its URL is tracked in the active map. The exception is a finished download for
     * another file, which is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The cache filename that download() or cancelDownload() stamped on the request.
            // changed is true when that is still the active file.
            final String filename = intent.getStringExtra( "com.velmelor.eggyok.extra.AUDIO_CACHE_FILENAME" );

            final boolean changed = filename != null && filename.equals( currentFilename );

            if ("com.velmelor.eggyok.FileDownloader.broadcast.DOWNLOADING".equals( action )) {
                String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );

                if (url != null && url.length() > 0 && (changed || cache.isTracked( url ))) {
                    String path = intent.getStringExtra( "com.velmelor.eggyok.extra.TO_PATH" );

                    // A download seen here also counts as pending, and is counted if download()
                    // did not start it, so that its completion releases only its own slot.
                    cache.setState(url, CacheItem.CacheItemState.DOWNLOADING);
                    if (!isPending( url )) {
                        ++activeDownloads;
                    }
                    addPending( url );

                    Intent intent2 = new Intent();
                    intent2.setAction( "com.velmelor.eggyok.AudioCache.broadcast.DOWNLOADING" );
                    intent2.addCategory( Intent.CATEGORY_DEFAULT );
                    intent2.putExtra( "com.velmelor.eggyok.extra.FROM_URI", url );
                    intent2.putExtra( "com.velmelor.eggyok.extra.TO_PATH", path );
                    broadcastManager.sendBroadcast( intent2 );
                }
            }

            // A new if chain starts here. The actions differ, so a broadcast never runs both the
            // DOWNLOADING branch and one of the branches below.
            if ("com.velmelor.eggyok.FileDownloader.broadcast.DOWNLOADED".equals( action )) {
                String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );

                if (url != null && url.length() > 0) {
                    if (changed || cache.isTracked( url )) {
                        String path = intent.getStringExtra( "com.velmelor.eggyok.extra.TO_PATH" );

                        // The item is marked present, with flag true and state DOWNLOADED. Its
                        // slot is released when the download belongs to the active file or its URL
                        // is pending.
                        cache.setFlag(url, true);
                        cache.setState(url, CacheItem.CacheItemState.DOWNLOADED);
                        onDownloaded( intent, url, path, changed || isPending( url ) );
                    }

                    // A download started for another cache file is passed to AudioCacheUpdater,
                    // with all the original extras plus the filename, key and path, so that file
                    // can be updated. The updater receiver handles the broadcasts that come back.
                    // When the URL is also tracked in the active map, both this branch and the one
                    // above run.
                    if (!changed) {
                        String path = intent.getStringExtra( "com.velmelor.eggyok.extra.TO_PATH" );

                        if (filename != null && !filename.isEmpty()
                                && url != null && !url.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent intent2 = new Intent("com.velmelor.eggyok.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras( intent.getExtras() );
                            }
                            intent2.putExtra( "com.velmelor.eggyok.extra.AUDIO_CACHE_FILENAME", filename );
                            intent2.putExtra( "com.velmelor.eggyok.extra.KEY", url );
                            intent2.putExtra( "com.velmelor.eggyok.extra.PATH", path );
                            // Started as a foreground service, under the same system rule as the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.velmelor.eggyok.FileDownloader.broadcast.PROGRESS".equals( action )) {
                String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );

                if (url != null && url.length() > 0 && (changed || cache.isTracked( url ))) {
                    final long bytesProgress = intent.getLongExtra( "com.velmelor.eggyok.extra.PROGRESS_BYTES", 0 );
                    final long bytesTotal = intent.getLongExtra( "com.velmelor.eggyok.extra.TOTAL_BYTES", 0 );

                    String path;
                    // Only the last path segment is shown: "/a/b/song.mp3" becomes "song.mp3".
                    // When there is no '/', the last '\\' is used instead. A name with neither is
                    // shown whole, and a missing path shows empty text.
                    String path2 = intent.getStringExtra( "com.velmelor.eggyok.extra.TO_PATH" );
                    int slashIndex;
                    if (path2 != null) {
                        path = path2;
                        slashIndex = path2.lastIndexOf( '/' );

                        if (slashIndex < 0) {
                            slashIndex = path2.lastIndexOf( '\\' );
                        }

                        if (slashIndex >= 0) {
                            path = path2.substring(slashIndex + 1);
                        }
                    } else {
                        path = "";
                    }

                    // The byte counts are narrowed to int for setProgress. The notification is
                    // posted under the foreground id, so it updates the foreground notification in
                    // place.
                    NotificationCompat.Builder builder = buildNotification()
                            .setContentText( path )
                            .setProgress( (int) bytesTotal, (int) bytesProgress, false );
                    Notification notification = builder.build();

                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            } else if ("com.velmelor.eggyok.FileDownloader.broadcast.CANCELLED".equals( action )) {
                String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );

                if (url != null && url.length() > 0 && (changed || cache.isTracked( url ))) {
                    // The item is marked CANCELLED before its slot is released.
                    cache.setState(url, CacheItem.CacheItemState.CANCELLED);

                    // For a download of the active file the slot is released even when the URL is
                    // not pending. The clamp at zero keeps the count from going below zero.
                    if (changed || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove( url );
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();
                            stopForeground( true );
                        }
                    }
                }
            } else if ("com.velmelor.eggyok.FileDownloader.broadcast.ERROR".equals( action )) {
                String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );

                if (url != null && url.length() > 0 && (changed || cache.isTracked( url ))) {
                    cache.setState(url, CacheItem.CacheItemState.ERROR);

                    // When the message is present it is sent with the URL as the FILE extra. When it
                    // is absent, a generic error is sent instead.
                    String message = intent.getStringExtra( "com.velmelor.eggyok.extra.ERROR_MESSAGE" );

                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage( url, message );
                    } else {
                        broadcastError();
                    }

                    // The slot is released the same way as for a cancel, after the error has been
                    // broadcast.
                    if (changed || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes a download reported by FileDownloader or AudioCacheUpdater. Autoplay is read from
     * the incoming broadcast's extras, and a PendingIntent that has been cancelled is skipped.
     * DOWNLOADED is broadcast in either case. With release, the URL's slot is freed after the
     * broadcast, and freeing the last slot saves the cache and leaves the foreground.
     */
    private void onDownloaded(Intent intent, String url, String path, boolean release) {
        if (intent.getBooleanExtra( "com.velmelor.eggyok.extra.AUTOPLAY", false )) {
            PendingIntent playIntent = intent.getParcelableExtra( "com.velmelor.eggyok.extra.AUTOPLAY_INTENT" );
            if (playIntent != null) {
                try {
                    playIntent.send();
                } catch (PendingIntent.CanceledException canceled) {
                    // A cancelled autoplay intent is ignored
                }
            }
        }

        if (release) {
            if (pendingUrls != null) {
                pendingUrls.remove(url);
                if (pendingUrls.isEmpty()) {
                    pendingUrls = null;
                }
            }

            broadcastDownloaded(url, path);

            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground( true );
            }
        } else {
            broadcastDownloaded( url, path );
        }
    }

    /**
     * The set is created when needed, because the release paths set it to null once it is empty.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * Returns false for a null URL and when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains( url );
    }

    /**
     * The item setters pass through to the active map, and do nothing after onDestroy has set it
     * to null. Their status changes reach clients through cacheListener.
     */
    public final void setItemState(String url, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cache != null) {
            cache.setFlag(url, flag);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setItemProgressState(String url, int progress, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setProgress(url, progress, state);
        }
    }

    /**
     * A plain download: no replace and no autoplay.
     */
    public final boolean downloadItem(String url) {
        return download( url, false, false, null );
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or newly queued.
     * Returns false for a null or empty url, a null map, or no network connection.
     */
    public final boolean download(String url, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL is never started twice. isPending also handles a null url.
        if (isPending(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            // A cached entry counts only if its file still exists on disk. Otherwise, or when
            // replace is true, the file is downloaded again.
            if (!replace && cache.isCached( url )) {
                String path = cache.getPath(url);
                File file = new File(path);

                if (file.exists()) {
                    cache.setState(url, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }

            if (NetworkChecker.isOnline()) {
                // The item is set to QUEUED, the cache directory is created if needed, and a new
                // path is assigned, which is read back for TO_PATH.
                cache.setState(url, CacheItem.CacheItemState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String path = cache.createPath(url);
                cache.setPath( url, path );

                Intent downloaderService = new Intent( this, FileDownloader.class );
                downloaderService.putExtra( "com.velmelor.eggyok.extra.FROM_URI", url );
                downloaderService.putExtra( "com.velmelor.eggyok.extra.TO_PATH", cache.getPath(url) );
                downloaderService.putExtra( "com.velmelor.eggyok.extra.ACCEPT_HEADER", "audio/*" );
                downloaderService.putExtra( "com.velmelor.eggyok.extra.AUTOPLAY", autoplay );
                // Stamping the active filename lets the downloader receiver tell later whether a
                // result belongs to the map that is still in use.
                downloaderService.putExtra( "com.velmelor.eggyok.extra.AUDIO_CACHE_FILENAME",
                        currentFilename );

                downloaderService.putExtra( "com.velmelor.eggyok.extra.TIMESTAMP", System.currentTimeMillis() );

                if (autoplayIntent != null) {
                    downloaderService.putExtra( "com.velmelor.eggyok.extra.AUTOPLAY_INTENT",
                            autoplayIntent );
                }

                // FileDownloader is told not to overwrite and to reject text/html responses.
                downloaderService.putExtra( "com.velmelor.eggyok.extra.OVERWRITE", false );

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                downloaderService.putStringArrayListExtra( "com.velmelor.eggyok.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );

                // The foreground notification is posted and counted only here, where a download
                // starts, so each count has a download handler to lower it.
                NotificationCompat.Builder builder = buildNotification()
                        .setContentText("");
                Notification notification = builder.build();
                showForeground( notification );

                // The URL is marked pending after its slot is counted, matching the single slot
                // that each release path gives back.
                startService( downloaderService );

                addPending(url);
                return true;
            }
        }

        return false;
    }

    /**
     * Asks FileDownloader to cancel, but only for an item that is QUEUED or DOWNLOADING. The
     * item's state and the slot count change only when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheItemState state = cache.getState(url);

            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                // Tell FileDownloader to cancel the download
                Intent cancelDownloadIntent = new Intent( "com.velmelor.eggyok.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class );
                cancelDownloadIntent.putExtra( "com.velmelor.eggyok.extra.FROM_URI", url );

                cancelDownloadIntent.putExtra( "com.velmelor.eggyok.extra.TIMESTAMP", System.currentTimeMillis() );
                cancelDownloadIntent.putExtra( "com.velmelor.eggyok.extra.AUDIO_CACHE_FILENAME",
                        currentFilename );

                startService( cancelDownloadIntent );
            }
        }
    }

    /**
     * Returns false when the map is null, the url is empty, there is no network, or the url is not
     * cached; otherwise it returns true, even when the path is empty and nothing changes. A
     * missing file just resets the item to flag false and READY, with no broadcast. An existing
     * file is deleted on a background task whose callback does the same reset and sends DELETED,
     * or sends an error if the delete failed.
     */
    public final boolean deleteItem(String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (NetworkChecker.isOnline() && cache.isCached( url )) {
                final String path = cache.getPath(url);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        (new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cache.setFlag(url, false);
                                    cache.setState(url, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        } )).execute( path );
                    } else {
                        cache.setFlag(url, false);
                        cache.setState(url, CacheItem.CacheItemState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Makes filename the active cache file. filename must not be null; an empty name is ignored,
     * and selecting the file that is already active does nothing.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals( currentFilename )) {
                    return;
                }

                // With no file selected yet, the items gathered so far are carried into the chosen
                // file's map.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache( filename, true );
                    return;
                }

                // Otherwise the active map is registered and saved under its own name, and the
                // switch then happens without carrying items over.
                registerCache(currentFilename, cache);
                saveFile( currentFilename );
            }

            switchCache( filename, false );
        }
    }

    /**
     * Uses the registered map for filename if there is one. Otherwise it installs a new map and
     * starts the loader. With save=true, the items of the previous map are copied into the found
     * or new map.
     */
    private void switchCache(String filename, boolean save) {
        AudioCacheMap cache = findCache(filename);

        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            // The new map is registered before the loader starts, so it is the map findCache
            // returns for this file.
            registerCache(filename, cache);

            if (save && this.cache != null) {
                cache.copyFrom(this.cache);
            }

            this.cache = cache;
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;

            if (save && this.cache != null && cache != this.cache) {
                cache.copyFrom(this.cache);
            }

            this.cache = cache;
        }

        // currentFilename changes only after the new map is in place.
        this.currentFilename = filename;
    }

    /**
     * Writes the active map only when it changed since the last completed save. startSaver drops
     * the request when no file is selected or that file is already saving.
     */
    private void saveCache() {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The getters read the active map, and when it is null they return an empty item, false, or an
     * empty string.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String url) {
        if (cache != null) {
            return cache.isTracked(url);
        } else {
            return false;
        }
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        } else {
            return false;
        }
    }

    public final String getPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        } else {
            return "";
        }
    }

    public final String getPartialPath(String url) {
        if (cache != null) {
            return cache.getPartialPath(url);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * An error for a single item carries both the message and the item key as the FILE extra.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent2 = new Intent();
        intent2.setAction( "com.velmelor.eggyok.AudioCache.broadcast.ERROR" );
        intent2.addCategory( Intent.CATEGORY_DEFAULT );
        intent2.putExtra( "com.velmelor.eggyok.extra.ERROR_MESSAGE", message );
        intent2.putExtra( "com.velmelor.eggyok.extra.FILE", key );
        broadcastManager.sendBroadcast( intent2 );
    }

    /**
     * A general error with no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent2 = new Intent();
        intent2.setAction( "com.velmelor.eggyok.AudioCache.broadcast.ERROR" );
        intent2.addCategory( Intent.CATEGORY_DEFAULT );
        intent2.putExtra( "com.velmelor.eggyok.extra.FILE", "" );
        broadcastManager.sendBroadcast( intent2 );
    }

    /**
     * Used for cancelled loads and cancelled saves alike, keyed by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.velmelor.eggyok.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velmelor.eggyok.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction( "com.velmelor.eggyok.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velmelor.eggyok.extra.FROM_URI", url );
        intent.putExtra( "com.velmelor.eggyok.extra.TO_PATH", path );
        broadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction( "com.velmelor.eggyok.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velmelor.eggyok.extra.FROM_URI", url );
        intent.putExtra( "com.velmelor.eggyok.extra.TO_PATH", path );
        broadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction( "com.velmelor.eggyok.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velmelor.eggyok.extra.FROM_URI", url );
        intent.putExtra( "com.velmelor.eggyok.extra.TO_PATH", path );
        broadcastManager.sendBroadcast( intent );
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.velmelor.eggyok.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velmelor.eggyok.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( intent );
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O a channel is required. This one is low importance, has no lights,
        // vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for download notifications
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel( channel );
        }

        // The map is replaced only when it is missing or is the shared EMPTY_CACHE; either way,
        // cacheListener is then attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;

        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null, so a service that is created again registers them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.velmelor.eggyok.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.velmelor.eggyok.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.velmelor.eggyok.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.velmelor.eggyok.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.velmelor.eggyok.FileDownloader.broadcast.ERROR" );
            // The filter lists CATEGORY_DEFAULT, so a broadcast carrying that category still
            // matches.
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver( downloaderReceiver, filter );
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.velmelor.eggyok.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver( saverReceiver, filter );
            // Clearing savingFilename here means no save is treated as in progress when the
            // service starts.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.velmelor.eggyok.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver( loaderReceiver, filter );
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.velmelor.eggyok.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.velmelor.eggyok.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver( updaterReceiver, filter );
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Only the default handling runs; nothing is saved here.
        super.onTaskRemoved( intent );
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveCache runs, so the result of that final save
        // is not received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        saveCache();

        // The map drops this service's listeners. If it was registered, it stays in the static
        // registry.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // action must not be null. START_NOT_STICKY means the system does not recreate the service
        // after killing it just to deliver a null intent.
        final String action = intent.getAction();

        if (action.equals( "com.velmelor.eggyok.AudioCache.action.START" )) {
            return START_NOT_STICKY;
        } else if (action.equals( "com.velmelor.eggyok.AudioCache.action.SAVE_CACHE" )) {
            String filenameToSave = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );
            // An empty name falls back to the active file. With ONLY_IF_CHANGED set, the save runs
            // only when hasChanged.
            if ((filenameToSave == null || filenameToSave.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filenameToSave = currentFilename;
            }

            if (!intent.getBooleanExtra( "com.velmelor.eggyok.extra.ONLY_IF_CHANGED", false )
                    || hasChanged()) {
                saveFile(filenameToSave);
            }
        } else if (action.equals( "com.velmelor.eggyok.AudioCache.action.LOAD_CACHE" )) {
            String filenameToLoad = intent.getStringExtra( "com.velmelor.eggyok.extra.FILENAME" );
            // Same fallback as for saving. startLoader ignores a name that is still empty.
            if ((filenameToLoad == null || filenameToLoad.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filenameToLoad = currentFilename;
            }

            startLoader(filenameToLoad);
        } else if (action.equals( "com.velmelor.eggyok.AudioCache.action.SET_ITEM" )) {

        } else if (action.equals( "com.velmelor.eggyok.AudioCache.action.DOWNLOAD" )) {
            String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.velmelor.eggyok.extra.OVERWRITE",
                    false );
            boolean autoplay = intent.getBooleanExtra( "com.velmelor.eggyok.extra.AUTOPLAY",
                    false );
            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.velmelor.eggyok.extra.AUTOPLAY_INTENT" );

            // The result of download is not reported back to the sender; its outcome reaches
            // clients only through the broadcasts.
            download( url, overwrite, autoplay, autoplayIntent );
        } else if (action.equals( "com.velmelor.eggyok.AudioCache.action.DELETE" )) {
            String url = intent.getStringExtra( "com.velmelor.eggyok.extra.FROM_URI" );
            // As with download, the result is not reported back; clients learn the outcome from
            // the DELETED or ERROR broadcasts.
            deleteItem( url );
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Only the default handling runs; the registered maps are not trimmed.
        super.onLowMemory();
    }
}
