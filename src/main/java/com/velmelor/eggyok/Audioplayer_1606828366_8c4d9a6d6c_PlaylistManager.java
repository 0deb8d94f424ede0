/*
 * Runs playlist load, expand and save jobs one at a time on a background worker. The jobs are
 * driven by intents whose actions are the prefix plus "action.LOAD", "action.EXPAND",
 * "action.SAVE" or "action.CANCEL". Each job records its progress through setStatus, which keeps
 * the status both in a field and in private shared preferences, so readStatus, isLoading and the
 * other static checks can query it from any component. Results go out as local broadcasts, and a
 * loaded or expanded playlist also becomes the static shared playlist that EXPAND and SAVE later
 * work on. CANCEL is acted on at once in onStartCommand by marking the running store or expander
 * cancelled, and the worker checks those marks after each step.
 */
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

public class Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager
extends IntentService

{
	public Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager()
	{ super("Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager"); }

	/**
	 * Volatile because the worker writes it in setStatus while onDestroy reads it on the main
	 * thread to decide whether a save is under way.
	 */
	private volatile PlaylistStatus		status	= PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; it is set by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist	sharedPlaylist;
	private LocalBroadcastManager				localBroadcastManager;

	/**
	 * Holds whichever store is loading or saving; onStartCommand and onDestroy mark it cancelled
	 * from the main thread while the worker uses it, hence volatile. Both loadPlaylist and
	 * savePlaylist replace it.
	 */
	private volatile Playlist.PlaylistStore		loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it before expanding and after
	 * loading.
	 */
	private volatile boolean					cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, and onHandleIntent only runs after
		// onCreate, so it is set before any job starts.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Actions are this prefix plus "action.X" and broadcasts this prefix plus "broadcast.X";
	 * extras use separate literal keys under "com.velmelor.eggyok.PlaylistManager.extra.".
	 */
	public static String getActionPrefix()
	{ return "com.velmelor.eggyok.Audioplayer_1606828366_8c4d9a6d6c.PlaylistManager."; }

	static Playlist getCurrentPlaylist()
	{ return sharedPlaylist; }

	static void setCurrentPlaylist(Playlist pl)
	{ sharedPlaylist = pl; }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * whatever its age; an intent lacking the extra gets 86400000 ms, one day.
	 */
	static Intent buildLoadIntent(Context context, String fname)
	{
		Intent intent							= new Intent(getActionPrefix()+"action.LOAD",
																			 null,
																			 context,
																			 Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.class
																			 );
		intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.FILENAME",
										fname
										);
		intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.MAX_AGE_MILLISECS",
										0L
										);

		return intent;
	}

	/**
	 * Counts EXPANDING as loading too, so callers see a load in progress until expansion ends.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus curstatus = readStatus(ctx);

		return curstatus == PlaylistStatus.LOADING
				|| curstatus == PlaylistStatus.EXPANDING
				;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
			return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while the status is EXPANDING.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus curstatus = readStatus(ctx);

		return curstatus == PlaylistStatus.SAVING
				|| curstatus == PlaylistStatus.EXPANDING
				;
	}

	/**
	 * Reads the value setStatus committed, or UNKNOWN when nothing has been stored yet. The stored
	 * string comes from an enum name, so valueOf maps it back; any other string would make valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences
				(
				"com.velmelor.eggyok.Audioplayer_1606828366_8c4d9a6d6c.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString
																	("STATUS",
																	 status.name()
																	 ));
		return status;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that is
	 * already running instead of waiting behind it. The intent is still passed on, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null
					&& (getActionPrefix()+"action.CANCEL").equals
																							(intent.getAction())
			)
		{
			this.cancelled = true;

			if (this.loader != null)
				this.loader.state = Playlist.PlaylistStore.State.CANCELLED;

			if (this.expander != null)
				this.expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancelling only while the loader waits or runs leaves a finished store untouched.
		if (this.status != PlaylistStatus.SAVING
				// Do not interrupt while saving (writing to file)
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isActive())
				)
			this.loader.state = Playlist.PlaylistStore.State.CANCELLED;

		// The expander is cancelled whenever it waits or runs; unlike the store, it has no save in
		// progress to protect.
		if (this.expander != null
				&& (this.expander.isPending() || expander.isActive())
				)
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = null;

		if (intent == null)
			return;
		else
			action = intent.getAction();

		if ((getActionPrefix()+"action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String fname = intent.getStringExtra("com.velmelor.eggyok.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra
											("com.velmelor.eggyok.PlaylistManager.extra.MAX_AGE_MILLISECS",
											 86400000L
											 );
			// A null or empty name fails before any store is opened.
			if (fname == null || "".equals(fname))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fname, null);
				return;
			}

			Playlist loaded = loadPlaylist(fname, maxAge);

			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than the not-loaded broadcast.
			if (cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())
					)
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fname, null);
				return;
			}
			// loadPlaylist leaves the reason for a null result in this.status, such as STALE or
			// NOT_FOUND, and the broadcast carries its name so receivers can tell why nothing
			// loaded.
			if (loaded == null)
			{
				Intent msg = new Intent();

				msg.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra
						("com.velmelor.eggyok.PlaylistManager.extra.STATUS",
						 this.status.name()
						 );
				msg.putExtra
						("com.velmelor.eggyok.PlaylistManager.extra.FILENAME",
						 fname
						 );
				localBroadcastManager.sendBroadcast(msg);
				return;
			}
			else
				broadcastPlaylistLoaded(fname, loaded);
		}
		else if ((getActionPrefix()+"action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Works on the playlist last loaded, expanded or set; without one the job fails at
			// once.
			Playlist todo = sharedPlaylist;

			if (todo == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured before expansion starts, so error broadcasts can report the ID of the
			// playlist being expanded.
			String orig_ID = todo.id;
			int filesID = intent.getIntExtra
											("com.velmelor.eggyok.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesID = intent.getIntExtra
											("com.velmelor.eggyok.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrsID = intent.getIntExtra
											("com.velmelor.eggyok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int tracksID = intent.getIntExtra
											("com.velmelor.eggyok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fname = intent.getStringExtra
												("com.velmelor.eggyok.PlaylistManager.extra.FILENAME");
			// A null name passes this test, and savePlaylist then rejects it with ERROR_SAVING
			// after expansion succeeds.
			boolean doSave = !"".equals(fname) && intent.getBooleanExtra
												("com.velmelor.eggyok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;

			if (cancelled)
			// Do not expand if cancelled before expansion even started
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, todo.id);
				return;
			}
			else
			{
				Resources resources = this.getResources();

				if (resources != null)
				{
					// The expander goes into the field before it runs, so a CANCEL arriving on the
					// main thread can reach it.
					this.expander = new Playlist.PlaylistExpander(todo.id, todo.name);

					if (this.expander != null)
					{
						String[] files = resources.getStringArray(filesID);
						String[] titles = resources.getStringArray(titlesID);
						String[] descrs = resources.getStringArray(descrsID);
						String[] tracks = resources.getStringArray(tracksID);

						this.expander.description = todo.description;
						this.expander.author = todo.author;
						this.expander.artwork = todo.artwork;
						this.expander.comment = todo.comment;
						// The header fields are copied from the source playlist first, and the
						// four arrays are handed over in the order files, titles, descriptions,
						// track types.
						expanded = this.expander.setTrackData(files, titles, descrs, tracks).expand();
					}
				}
			}

			// Cancellation is tested before a null result, so an interrupted expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (this.expander != null && this.expander.isCancelled())
			{
				// Cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, orig_ID);
				return;
			}
			else if (expanded == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, orig_ID);
				return;
			}
			else
			{
				// AudioService is told first, then the broadcast makes the expanded playlist the
				// shared one. An optional save follows and moves the status on to SAVING and then
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(expanded);

				if (doSave)
					savePlaylist(expanded, fname);
			}
		}
		else if ((getActionPrefix()+"action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			String fname = intent.getStringExtra
												("com.velmelor.eggyok.PlaylistManager.extra.FILENAME");

			// Saves whatever playlist is shared at this moment; with none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(sharedPlaylist, fname);
		}
		else if ((getActionPrefix()+"action.CANCEL").equals(action))
			; // Nothing to do; the work is done in onStartCommand
	}

	/**
	 * Returns a playlist only when the store opened, was fresh enough and was read; every other
	 * path returns null and leaves the reason in the status. A cancel during open leaves the
	 * status at LOADING, and onHandleIntent then detects the cancel from the store.
	 */
	private Playlist loadPlaylist(String fname, long maxAge)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistStore();

		if (this.loader != null)
			try
			{
				// Taken before open, so age is measured from when loading began. For example, with
				// maxAge 86400000 and a store timestamp 90000000 ms before now, the age 90000000
				// is over the limit and the result is STALE with null.
				long now = System.currentTimeMillis();

				// open can throw FileNotFoundException, mapped to NOT_FOUND, or another
				// IOException, mapped to ERROR_LOADING; the narrower catch comes first because
				// FileNotFoundException is an IOException.
				this.loader.open(this, fname);

				if (!this.loader.isCancelled() && !this.loader.isFailed())
				// Check for cancellation or error before reading the playlist
				{
					if (maxAge > 0)
					{
						long age = now - this.loader.timestamp;

						// A negative age (clock set back) also counts as stale
						if (age < 0
								|| age > maxAge)
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					// The status becomes FRESH only if load returns without throwing.
					playlist = this.loader.load(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist only after the status is FRESH and before
					// onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Only return playlist if fresh
			}
			catch (FileNotFoundException e)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast on a null playlist or a null or empty name,
	 * before any store is created.
	 */
	private void savePlaylist(Playlist pl, String fname)
	{
		if (pl == null || fname == null || "".equals(fname))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the field lets CANCEL and onDestroy see this store; onDestroy leaves it alone
		// while the status is SAVING.
		this.loader = new Playlist.PlaylistStore(pl);

		if (this.loader == null)
			return;

		try
		{
			this.loader.save(this, fname);

			// The status is committed before the broadcast, so a receiver calling readStatus sees
			// SAVED.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fname);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	/**
	 * Every status change goes through here, which keeps the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String tag, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences
																("com.velmelor.eggyok.Audioplayer_1606828366_8c4d9a6d6c.PlaylistManager",
																 Context.MODE_PRIVATE
																 );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(tag, status.name());
				// commit writes synchronously, so the value is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String fname, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so a receiver calling getCurrentPlaylist
			// gets the playlist named by PLAYLIST_ID.
			sharedPlaylist = playlist;
			intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.FILENAME", fname);
			intent.putExtra
							("com.velmelor.eggyok.PlaylistManager.extra.PLAYLIST_ID",
							 playlist.id
							 );
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fname)
	{
		// Carries only the file name; the saved playlist is not identified by ID.
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.FILENAME", fname);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, for the same reason as in broadcastPlaylistLoaded.
			sharedPlaylist = playlist;
			intent.putExtra
							("com.velmelor.eggyok.PlaylistManager.extra.PLAYLIST_ID",
							 playlist.id
							 );
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Always carries the current status name, while the file name and playlist ID are added only
	 * when non-null, so receivers must check whether those extras are present.
	 */
	private void broadcastError(String fname, String plid)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.STATUS", this.status.name());
		if (fname != null)
			intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.FILENAME", fname);
		if (plid != null)
			intent.putExtra("com.velmelor.eggyok.PlaylistManager.extra.PLAYLIST_ID", plid);

		localBroadcastManager.sendBroadcast(intent);
	}
}
