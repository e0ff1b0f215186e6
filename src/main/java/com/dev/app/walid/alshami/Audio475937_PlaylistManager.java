/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step first records a PlaylistStatus in
 * the volatile field and in private shared preferences, so other components can poll it through
 * getStatus and the isLoading/isSaving helpers. The playlist produced by a load or an expand is
 * kept in the static NCCpl. An expand builds from that playlist and a save writes it out, so both
 * need a prior load or a call to setCurrentPlaylist. Cancel intents are handled on the main thread
 * in onStartCommand, which sets flags that the worker checks after its blocking work.
 */
package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the current playlist
 * in a background thread.
 */
public class Audio475937_PlaylistManager extends IntentService {
	/**
	 * Holds the current playlist for callers and later intents. A successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist NCCpl;

	public static String getActionPrefix() {
		return "com.dev.app.walid.alshami.Audio475937.PlaylistManager.";
	}

	// Broadcasts sent when work completes or fails
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Actions handled by onHandleIntent()
	private static final String ACTION_LOAD =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.dev.app.walid.alshami.Audio475937.PlaylistManager.action.CANCEL";

	// Extra key values used with service intents and broadcasts
	public static final String
			EXTRA_PLAYLIST_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILENAME = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";

	// Extra key values used with ACTION_LOAD intents
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms,
	 * one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Extra key values (passed as extras with ACTION_EXPAND intents)
	public static final String
			EXTRA_FILES_RES_ID =
			"com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID =
					"com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID =
					"com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID =
					"com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra key values (packaged as extras with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED intents)
	public static final String
			EXTRA_STATUS = "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS";

	/**
	 * Created in onCreate. Every outcome broadcast goes through it, so the broadcasts stay inside
	 * the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Private preferences file whose KEY_STATUS entry holds the PlaylistStatus constant name
	 * written by setStatus.
	 */
	private static final String STATUS_PREFS_NAME = "com.dev.app.walid.alshami.Audio475937.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * broadcastError and the not-loaded broadcast send this name as EXTRA_STATUS, so setStatus
	 * must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent. onHandleIntent checks it after a load and before an expand
	 * builds.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load the playlist stored in the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context,
										  String filename) {

		// An explicit intent with no data URI, aimed at this service.
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio475937_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 skips the stale check, so the playlist is always loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Uses commit() rather than apply(), so the write finishes before the call returns and a
	 * getStatus call right after it sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Enum.valueOf throws IllegalArgumentException if
	 * the stored name no longer matches a constant, so renaming constants affects saved status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				STATUS_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	//For the loading and expanding, not saving
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, not the field, so callers without a service instance can use
		// it.
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio475937_PlaylistManager() {
		super("Audio475937_PlaylistManager");
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running instead of waiting behind it. The cancel intent is still queued by super and ignored
	 * in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// Marks the loader cancelled so the isCancelled check after loadPlaylist returns
				// sends CANCELLED_LOADING.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops the current load or expand, if it is in progress.
	 * A save in progress is not stopped.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a loader that is still pending or running is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// Stop the load, if in progress
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// filename extra.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag wins over the result, so a playlist that did load is
					// discarded and reported as CANCELLED_LOADING.
					if ((cancelled) ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast an intent to report completion
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is published before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								NCCpl = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast an intent to report completion, and playlist load failure
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. If the loader only reported failure, the status is
							// still LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot of the playlist, so a concurrent setCurrentPlaylist cannot change the
				// base used during this expand.
				Playlist current = NCCpl;
				if (current != null) {
					String playlistId = current.id;
					// Each resource id defaults to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING, so the expand itself still succeeds.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes id, name, description, artwork, author and info
							// from the current playlist. The tracks come from the four parallel
							// string arrays.
							expander =
									new Playlist.PlaylistBuilder(
											current.id,
											current.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.artwork = current.artwork;
								expander.author = current.author;
								expander.info = current.info;
								playlist =
										expander
												.addTracks(
														files,
														titles,
														descriptions,
														trackTypes)
												.build();
							}
						}
					}

					// Checked after build() returns, so a cancel that arrives during the build
					// drops the result and reports CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Called with the playlist from before the expand, before NCCpl is
						// replaced.
						AudioService.onPlaylistExpanded(current);

						if (playlist != null) {
							// Broadcast an intent to report completion
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							NCCpl = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// When this runs, the status sequence is EXPANDED, then SAVING, then SAVED
						// or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is loaded, NCCpl is null and savePlaylist reports ERROR_SAVING.
				savePlaylist(NCCpl, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null unless the file loads and passes the age check. Example: a start of 1,000,000
	 * and a timestamp of 900,000 give an age of 100,000, which is under the one-day default, so
	 * the playlist is accepted.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or failed, this returns null without setting a
				// status.
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long playlistAge = startTime - loader.timestamp;

					// A maxAge of 0 or less skips the check. A negative age, meaning the saved
					// timestamp is later than the start time, counts as stale, like one older than
					// maxAge.
					if ((maxAge > 0) &&
							((playlistAge < 0) || (playlistAge > maxAge))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. onDestroy sees the SAVING status and leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// success is true only when the playlist and filename are present and save() returned
		// without an IOException.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			// Broadcast an intent to report completion
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Always sends EXTRA_STATUS. The filename and playlist id are added only when they are
	 * non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an intent to report error status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return NCCpl;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		NCCpl = playlist;
	}
}
