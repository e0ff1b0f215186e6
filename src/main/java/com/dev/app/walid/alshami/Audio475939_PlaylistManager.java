/*
 * Runs playlist work on a background worker: loading a saved playlist from a file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling these.
 * Callers start it with action intents, and results go out as local broadcasts carrying filename,
 * playlist id or status extras. The playlist being worked on lives in a static field, so a load
 * feeds a later expand or save. Each status change goes to a volatile field and to shared
 * preferences, which the static status queries read from other components. Cancellation is flagged
 * in onStartCommand on the main thread and checked by the worker once loading or expanding
 * returns.
 */
package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475939_PlaylistManager extends IntentService {
	
	// Defaults
	// Max age: 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Status is kept in this preferences file so the static queries can read it through any
	 * context, whether or not a service instance is running.
	 */
	private static final String PREFS_NAME = "com.dev.app.walid.alshami.Audio475939.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// Actions
	private static final String ACTION_LOAD = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	private static final String ACTION_PLAYLIST_LOADED = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other code reaches it through the static getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread running onHandleIntent writes these while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio475939_PlaylistManager() {
		super("Audio475939_PlaylistManager");
	}
	
	/**
	 * Create intent for loading playlist
	 * @param filename Filename of playlist to be loaded
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, 
                                   null, context, Audio475939_PlaylistManager.class);
		
		// Configure extras to send to intent handler
		result.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist accept a saved file of any age, overriding the 24-hour
		// default used when the extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Loads a playlist from a file
	 * @param filename Filename of saved playlist
	 * @param maxAgeMillisecs Max age of the file in milliseconds
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(final String filename,
			                      final long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errStatus = null;
			
			try {
				// Sampled before the load, so the age is measured to when loading started, not
				// when it ended.
				final long currentTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load sets no status here and leaves the result null; the
				// caller then reports it through its cancellation check or the NOT_LOADED
				// broadcast.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long elapsedMillisecs = currentTimeMillisecs - loader.timestamp;

					// Example: with the 86,400,000 ms default and a file saved 2 hours earlier,
					// elapsed is 7,200,000, so it is FRESH; at 25 hours it is STALE and null is
					// returned. A negative elapsed, from a timestamp ahead of the clock, also
					// counts as stale when a limit is set.
					if (maxAgeMillisecs <= 0 || (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before the general IOException, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errStatus != null) {
				setStatus(errStatus);
			}
		}
		return result;
	}
	
	/**
	 * Gets status of current expansion/saving/loading operation
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// With no status stored yet, UNKNOWN is returned.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			// Status
			if (sp.contains(PREF_STATUS)) {
				String status = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	/**
	 * Gets intent action prefix
	 */
	public static String getActionPrefix() {
		// Shared prefix of every action and broadcast constant in this class, so receivers can
		// match on it; the extra keys use a different prefix.
		return "com.dev.app.walid.alshami.Audio475939.PlaylistManager.";
	}
	
	/**
	 * Set the current playlist
	 * @param playlist Playlist object to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file
	 */
	private void savePlaylist(Playlist playlist, 
			String filename) {
		// Starts pessimistic: only a completed save clears it, so a null playlist, a null or empty
		// filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast.
		boolean broadcastError = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Create loader with current playlist
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Playlist successfully saved
					// Notify everyone
					Intent bcast = new Intent();
					
					// Configure intent params
					bcast.setAction(Audio475939_PlaylistManager.ACTION_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Filename
					bcast.putExtra(EXTRA_FILENAME, filename);
					// Send
					broadcastManager.sendBroadcast(bcast);
					
					// Don't broadcast error, it was a success
					broadcastError = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The synchronous commit means getStatus in another component sees the new value as soon as
	 * this returns. broadcastError reads the status field, so callers must set the status before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Save to SharedPreferences too
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status name in the ERROR broadcast tells receivers which operation failed or was
	 * cancelled; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename,
			                    final String playlistId) {
		Intent bcast = new Intent();
		
		// Configure intent params
		bcast.setAction(Audio475939_PlaylistManager.ACTION_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Supply status so they can tell the type of error
		bcast.putExtra(Audio475939_PlaylistManager.EXTRA_STATUS, status.name());
		
		// Filename
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		// Playlist Id
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send
		broadcastManager.sendBroadcast(bcast);
	}
	
	/**
	 * Get the current playlist
	 * @return Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Whether expanding is in progress
	 * @return True if expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		
		return (st == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether loading or expanding is in progress
	 * @return True if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether saving or expanding is in progress
	 * @return True if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While SAVING the loader is left running so the file write can complete; otherwise a running
	 * or pending load is cancelled by setting its state, and a running or pending expansion is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// When saving just let the loader finish
		if (status != PlaylistStatus.SAVING) {
			// Cancel load
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expansion
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and
		// SAVE never overlap within one instance.
		final String action = intent == null ? null : intent.getAction();

		if (intent != null) {
			if (ACTION_LOAD.equals(action)) {
				// Loading
				setStatus(PlaylistStatus.LOADING);
				
				// Load playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename fails at once without creating a loader.
				if (filename == null || "".equals(filename)) {
					// Error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The cancellation check comes before the success check, so a playlist read
					// just as cancel arrived is discarded and reported as CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Handle cancellation
					if (cancelRequested || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success, notify listeners
						if (playlist != null) {
							Intent bcast = new Intent();

							// Configure intent params
							bcast.setAction(Audio475939_PlaylistManager.ACTION_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set playlist
							setCurrentPlaylist(playlist);

							// Set playlist id
							bcast.putExtra(Audio475939_PlaylistManager.EXTRA_FILENAME, filename);
							bcast.putExtra(Audio475939_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							// Send
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						// Playlist not loaded, maybe it just doesn't exist, 
						// notify user
						Intent bcast = new Intent();
						
						// Configure intent params
						bcast.setAction(Audio475939_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Playlist status
						bcast.putExtra(Audio475939_PlaylistManager.EXTRA_STATUS, status.name());
						// The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
						// apart; after a failed load that threw nothing it is still LOADING.
						bcast.putExtra(Audio475939_PlaylistManager.EXTRA_FILENAME, filename);

						// Send
						broadcastManager.sendBroadcast(bcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding
				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist
				Playlist current = getCurrentPlaylist();
				
				// EXPAND needs a playlist already set by an earlier LOAD or by setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with no filename or id.
				if (current != null) {
					final String playlistId = current.id;
					
					// Expand playlist
					Playlist playlist = null;

					// Get resources
					final int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Whether to save the playlist afterwards
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Absent resource ids default to 0. Saving is skipped for an empty filename
					// only; a missing filename with the flag set reaches savePlaylist, which
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelRequested) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) {
						final Resources res = getResources();

						if (res != null) {
							// Expand from resources
							expander = new Playlist.PlaylistBuilder(current.id,
									current.name);

							if (expander != null) {
								// The builder keeps id, name, author, source, category and extras
								// from the current playlist, so only the tracks come from these
								// four arrays.
								final String[] filesArray = res.getStringArray(filesResourceId);
								final String[] titlesArray = res.getStringArray(titlesResourceId);
								final String[] descriptionsArray = res
										.getStringArray(descriptionsResourceId);
								final String[] trackTypesArray = res
										.getStringArray(trackTypesResourceId);

								expander.author = current.author;
								expander.source = current.source;
								expander.category = current.category;
								expander.extras = current.extras;

								playlist = expander.addTracks(filesArray,
										titlesArray, descriptionsArray, 
										trackTypesArray).build();
							}
						}
					}

					// Checked before success, so a cancel from onStartCommand during addTracks or
					// build wins over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the playlist as it stood before expansion, since
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(current);
						
						// Success, notify listeners
						if (playlist != null) {
							Intent bcast = new Intent();

							// Configure intent params
							bcast.setAction(Audio475939_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set playlist
							setCurrentPlaylist(playlist);

							// Set playlist id
							bcast.putExtra(Audio475939_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							// Send
							broadcastManager.sendBroadcast(bcast);
						}
						
						// Runs after the EXPANDED broadcast, so listeners hear of the expansion
						// first and then get a separate SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving
				setStatus(PlaylistStatus.SAVING);
				
				// Writes whatever playlist is current; a null one ends in ERROR_SAVING through
				// savePlaylist.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request before its intent is queued, so a CANCEL
	 * reaches work already running on the worker thread; the flag makes LOAD and EXPAND in this
	 * instance report cancellation, and stopSelf asks the service to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;

			// Cancel everything
			// Cancel load
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel expansion
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop the service now
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
