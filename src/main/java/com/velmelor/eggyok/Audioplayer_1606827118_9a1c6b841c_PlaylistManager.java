package com.velmelor.eggyok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager to load and save a {@link Playlist}. Instances are not completely constructed
 * in a single call of {@link #onHandleIntent(Intent)}. A particular {@link Playlist} instance
 * will be loaded in response to one Intent, expanded with tracks from a different Intent and then
 * saved in response to a third Intent.
 *
 * Because of this strategy for loading and expanding the playlists, an instance of the
 * {@link Playlist} "under construction" ({@link #sharedPlaylist}) must be shared among
 * all the Intents which come to {@link #onHandleIntent(Intent)}.
 *
 */
public class Audioplayer_1606827118_9a1c6b841c_PlaylistManager extends IntentService
{
	/**
	 * All action, broadcast and preference names derive from this prefix, so changing it breaks
	 * any caller that builds these strings itself.
	 */
	static final String ACTIONS_PREFIX = "com.velmelor.eggyok.Audioplayer_1606827118_9a1c6b841c.PlaylistManager.";
	
	/**
	 * Name of the SharedPreferences holding the status.
	 */
	static final String PREFERENCES_NAME = "com.velmelor.eggyok.Audioplayer_1606827118_9a1c6b841c.PlaylistManager";
	
	/**
	 * Possible incoming Intent actions.
	 */
	static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	/**
	 * Replies to inform Activity.
	 */
	static final String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_PREFIX = "com.velmelor.eggyok.PlaylistManager.extra.";
	
	/**
	 * The default maximum age of contents, in milliseconds.
	 */
	private static final long MAX_AGE_MILLSECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Intent Extras for controlling the behavior of PlaylistManager.
	 * 
	 * EXTRA_FILENAME is used with ACTION_SAVE to specify the filename to save to, 
	 * and also used to indicate the name of the location to save the playlist to, 
	 * when saving after expanding.  Can also be used to indicate the filename to be 
	 * loaded from in the ACTION_LOAD action.
	 * 
	 * EXTRA_MAX_AGE_MILLISECS is used with ACTION_LOAD to specify the maximum
	 * age of the contents. This defaults to one day in milliseconds.
	 * 
	 * EXTRA_FILES_RES_ID, EXTRA_TRACK_TYPES_RES_ID, EXTRA_TITLES_RES_ID and
	 * EXTRA_DESCRIPTIONS_RES_ID work together to describe the audio resources
	 * to be added to the playlist under construction. Values put with these keys
	 * must be resource ids of string arrays.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * Indicate to expand and then to save.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Indicate the playlist id for Intent broadcast replies.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	static final String STATUS_STORE_KEY = "STATUS";
	
	/**
	 * Record the status for broadcasting to client activities, and in SharedPreferences
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * LocalBroadcastManager to talk to client Activities. 
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * To load and save playlists and to support cancel.
	 */
	private volatile Playlist.PlaylistStore loader;
	
	/**
	 * To expand a playlist and to support cancel.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * The Playlist being saved, loaded, or expanded.
	 */
	static private Playlist sharedPlaylist;
	
	/**
	 * Creates the service, naming its worker thread.
	 */
	public Audioplayer_1606827118_9a1c6b841c_PlaylistManager() 
	{
		super("Audioplayer_1606827118_9a1c6b841c_PlaylistManager");
	}
	
	/**
	 * Create an Intent to perform a load for the referenced Playlist.
	 * 
	 * @param context the Context
	 * @param filename location of the file the playlist is loaded from.
	 * @return an Intent
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		// The explicit component targets this service directly, so the action string only selects
		// the branch in onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606827118_9a1c6b841c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is, overriding the
		// one-day default applied when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the Playlist from a local file.
	 * 
	 * @param filename location of file where playlist is saved.
	 * @param maxAgeInMillisecs Maximum age allowable before the playlist counts as stale
	 * 
	 * @see Playlist.PlaylistStore#open(android.content.Context, String)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore();
		
		if (null != loader)
		{
			try
			{
				final long loadStartedAt = System.currentTimeMillis();
				loader.open(this, filename);
				
				// A cancelled loader yields no playlist and leaves the status unchanged, so the
				// caller sees LOADING or its own cancel handling; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age is measured from when this load started, not when it finished; a
					// negative value (saved timestamp in the future) counts as stale unless the
					// max age is 0 or less.
					final long ageInMillisecs = loadStartedAt - loader.timestamp;
					
					// Example: with the default 86,400,000 ms, a file saved 25 hours earlier is
					// 90,000,000 ms old and is reported STALE.
					if (maxAgeInMillisecs <= 0 || (ageInMillisecs >=0 && ageInMillisecs <= maxAgeInMillisecs))
					{
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The playlist is registered with the audio service before the caller
						// stores it as the shared playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfE)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioE)
			{
				ioE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Read the status from the SharedPreferences.
	 * 
	 * Returns UNKNOWN if the status is missing from the SharedPreferences.
	 * 
	 * @param contextWrapper the ContextWrapper
	 * @return the stored status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences && preferences.contains(STATUS_STORE_KEY))
		{
			// valueOf throws if the stored string is not a PlaylistStatus name; only putStatus
			// writes this key, always with name().
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_STORE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns the prefix of the action names of this class.
	 * 
	 * @return String with the prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTIONS_PREFIX;
	}
	
	/**
	 * Static, so the playlist under construction outlives this service instance and is shared by
	 * every Intent between load, expand and save.
	 */
	static void setSharedPlaylist(final Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a local file.
	 * 
	 * @param playlist a playlist previously loaded.
	 * @param filename location for where to save the playlist.
	 * 
	 * @see Playlist.PlaylistStore#save(android.content.Context, String)
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// An empty filename is rejected here as well as null, and the error broadcast carries the
		// filename as given.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is persisted before the write so onDestroy and isSavingOrExpanding see a save in
		// progress.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		
		if (null == loader)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (final IOException ioE)
		{
			ioE.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the status and make sure the value is in non-volatile memory.
	 * 
	 * @param newStatus the new status value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Writing on every change lets activities read the status through readStatus even after
		// the service has gone.
		putStatus(STATUS_STORE_KEY, status);
	}
	
	/**
	 * Notify the client Activity that a playlist has been saved.
	 * 
	 * @param filename location playlist is saved to.
	 */
	private void broadcastSaved(String filename) 
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Put the specified key and PlaylistStatus value into non-volatile storage.
	 * 
	 * @param key the key used to store the status
	 * @param status the status as computed
	 */
	private void putStatus(final String key, final PlaylistStatus status)
	{
		//	Get an editor and store the name of the value.
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the matching
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast about an error that has occurred.
	 * 
	 * Extras may be provided to clarify the error.
	 * 
	 * @param filename the filename that wasn't loaded or saved.
	 * @param playlistId the playlist that wasn't saved or expanded.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		//	The status when the error occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		//	Add the filename from load and save operations.
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		//	Add the playlistId from expand operations
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the current Playlist for loading, saving, and expanding.
	 * 
	 * @return a Playlist instance
	 */
	static Playlist getSharedPlaylist() 
	{
		return sharedPlaylist;
	}
	
	/**
	 * Determine if status says expanding is in progress.
	 * 
	 * @return true if expanding; false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}
	
	/**
	 * Determine if status indicates loading or expanding is in progress.
	 * 
	 * @return true if loading or expansion is in progress; false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Determine if status says saving or expanding is in progress.
	 * 
	 * @return true if saving or expansion is in progress; false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		// A running save is never cancelled on destroy, so a half-written file is avoided; loads
		// are marked cancelled.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isActive() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		
		// An expander that is running or has yet to start is cancelled.
		if (null != expander && (expander.isActive() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an invalid request briefly
				// reads as loading.
				setStatus(PlaylistStatus.LOADING);
				
				String filename;
				long maxAgeInMillisecs;
				Playlist playlist;
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLSECS);
				
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// Cancellation is checked in order service, loader, expander; each case
					// reports CANCELLED_LOADING with the filename.
					if (!cancelled)
					{
						if (null == loader || (!loader.isCancelled()))
						{
							if (null == expander || (!expander.isCancelled()))
							{
								if (null != playlist)
								{
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									//	Record this playlist in sharedPlaylist.
									setSharedPlaylist(playlist);
									
									//	Add key values for the filename and id of the loaded playlist.
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								else
								{
									//	Nothing was loaded; report the status and filename.
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else
							{
								//	Expander was cancelled.
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						}
						else
						{
							//	Loader was cancelled.
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						//	Service was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist initialPlaylist = getSharedPlaylist();
				
				if (null != initialPlaylist)
				{
					final String playlistId = initialPlaylist.id;
					Playlist expandedPlaylist = null;
					// Missing resource ids default to 0, and getStringArray throws for an id of 0,
					// so all four extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					
					//	If we're to save after expanding, make sure the filename isn't empty, before doing the expansion.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					//	Got a loaded playlist.
					else if (null != initialPlaylist)
					{
						Resources resources = getResources();
						
						if (null != resources)
						{
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							
							if (null != expander)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] tracksTypes = resources.getStringArray(tracksTypesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								
								//	Seed the expander with the shared playlist's members.
								expander.tracks = initialPlaylist.tracks;
								expander.titles = initialPlaylist.titles;
								expander.types = initialPlaylist.types;
								expander.descriptions = initialPlaylist.descriptions;
								
								expandedPlaylist = expander.setTrackData(files, titles, descriptions, tracksTypes).expand();
							}
						}
					}
					
					// Cancellation takes priority over a built result; the expanded playlist is
					// discarded.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					//	Expand succeeded, so make a broadcast reporting that.
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (null != expandedPlaylist)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							//	Ensure the newly expanded playlist is what's in the sharedPlaylist.
							setSharedPlaylist(expandedPlaylist);
							
							//	Add the id of the expanded playlist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						//	Save the playlist, if so indicated
						if (saveAfterExpanding)
						{
							// Saving happens in the same Intent, after the EXPANDED broadcast, so
							// clients see EXPANDED before SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					//	Expansion failed.
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				//	Got a missing playlist.
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					//	There is no playlist, so no id to broadcast back.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saving status is set here and again inside savePlaylist for a valid request.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread as soon as the Intent arrives, unlike onHandleIntent
				// which would queue it behind the current work; the flag stays set for later
				// Intents in this instance.
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				
				// stopSelf triggers onDestroy, which marks the loader and expander cancelled as
				// well.
				this.stopSelf();
			}
		}
				
		return super.onStartCommand(intent, flags, startId);
	}



}
