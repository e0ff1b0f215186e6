package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.walid.alshami.Playlist.PlaylistBuilder;
import com.dev.app.walid.alshami.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and expanding a {@link Playlist}
 * and saving a {@link #currentPlaylist}
 * in the background. Once a playlist is loaded, saved and/or expanded, an Intent is broadcast 
 * to notify the application. All work is performed on a single background thread, as
 * one instance of this service is instantiated at a time. Use the provided Intent builder method 
 * of this class to make requests to load playlists.
 * The class also provides methods to check the status of a request.
 */
public class Audio475930_PlaylistManager extends IntentService {
	
	// actions to be used with Intents or Pending Intents
	public static final String ACTION_LOAD = "com.dev.app.sample.player.Audio475930.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dev.app.sample.player.Audio475930.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dev.app.sample.player.Audio475930.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dev.app.sample.player.Audio475930.PlaylistManager.action.CANCEL";
	
	// broadcast actions
	public static final String BROADCAST_ERROR = "com.dev.app.sample.player.Audio475930.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.sample.player.Audio475930.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.sample.player.Audio475930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.sample.player.Audio475930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.sample.player.Audio475930.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// extra data to be used with Intents
	public static final String EXTRA_FILENAME = "com.dev.app.sample.player.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dev.app.sample.player.PlaylistManager.extra.STATUS";
	
	// keys for shared preferences
	private static final String PREFS_NAME = "com.dev.app.sample.player.Audio475930.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	/**
	 * status, cancelled, loader and builder are written on the main thread by onStartCommand and
	 * onDestroy and read on the worker thread by onHandleIntent (status in the other direction),
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current status of playlist
	private volatile boolean cancelled;	// true if the service has been requested to cancel the on-going operation
	private volatile PlaylistLoader loader;	// the playlist loader object being used by this service to load a playlist file
	private volatile PlaylistBuilder builder;	// the playlist builder object being used by this service to expand a playlist
	/**
	 * Static so the playlist outlives each service instance: IntentService stops itself once its
	 * queue is empty, and the next request gets a new instance.
	 */
	private static Playlist currentPlaylist;	// most recent playlist loaded from a playlist file
	private LocalBroadcastManager localBroadcastManager;	// local broadcast manager used for broadcasting Intents within the application
	
	/**
	 * Creates an IntentService whose worker thread is named after this class.
	 */
	public Audio475930_PlaylistManager() {
		super("Audio475930_PlaylistManager");
	}
	
	/**
	 * Builds a new Intent containing the action and the filename that requests the service to load 
	 * the provided playlist file.
	 * 
	 * @param context Context of the application package implementing this class
	 * 
	 * @param filename Name of the playlist file to be loaded
	 * 
	 * @return Load intent with the specified filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio475930_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// load no matter how old the file is
		return loadIntent;
	}
	
	// loads a playlist file specified by filename
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in a field, not a local, so onStartCommand and onDestroy can mark it cancelled
		// while the worker thread is still loading.
		loader = new PlaylistLoader();
		if (loader != null)
		try {
			// The time is taken before loading, so the age check below does not count time spent
			// reading the file.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A cancelled or failed loader leaves playlist null and the status at LOADING;
			// onHandleIntent then reports either cancellation or a not-loaded broadcast.
			if (!loader.isCancelled() && !loader.isFailed()) {					
				// check the age of the playlist before loading it
				long age_millisecs = now - loader.timestamp;
				
				// A maxAgeMillisecs of 0 or less turns the age check off. A negative age, from a
				// modification time later than now, counts as stale. With the one-day default of
				// 86400000, a file modified 25 hours (90000000 ms) earlier is STALE.
				if (maxAgeMillisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= maxAgeMillisecs)) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist only when it is fresh; stale, missing and
					// unreadable files are not passed on.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns the playlist status that was last cached.
	 * 
	 * @param context Any wrapped context of the application package implementing this class
	 * 
	 * @return Last playlist status that was saved as a shared preference
	 * 
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name, so renaming a PlaylistStatus constant breaks reading a value saved under
				// the old name.
				storedStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return storedStatus;
	}
	
	public static String getPreferencesPrefix() {
		return PREFS_NAME+".";
	}
	
	/**
	 * Updates the global client playlist that can be used by the different threads in the application package.
	 * 
	 * @param playlist
	 *            most recent playlist loaded/expanded by the service
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that ACTION_EXPAND uses as its base and that ACTION_SAVE writes.
		currentPlaylist = playlist;
	}
	
	// saves the playlist to storage using the specified filename
	private void savePlaylistFile(Playlist playlist, String filename) {
		// validate playlist and filename
		if (playlist == null || filename == null || "".equals(filename)) {
			// update the status of this service and
			// broadcast an error intent
			setStatus(PlaylistStatus.ERROR_SAVING);
			// notify the caller that saving the playlist has
			// failed due to an invalid playlist object or filename
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field. onDestroy leaves the loader alone while status is
		// SAVING, so a save is not cancelled midway.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		// attempt to save the provided playlist
		try {
			// Success returns from inside the try, so reaching the code after the catch means the
			// write threw.
			loader.save(this, filename);
			// update the status of this service and
			// broadcast an intent to indicate that the playlist was saved successfully
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			// localBroadcastManager is set in onCreate, so this and the other broadcasts must only
			// run after onCreate.
			localBroadcastManager.sendBroadcast(saveIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// an error must have occurred, so notify the
		// caller after updating the status of this service
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// saves a status in storage since all instances of this service share this information
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, s.name());
				// commit writes before returning, unlike apply, so the stored status is already in
				// place when the next step runs.
				editor.commit();
			}
		}
	}
	
	// broadcasts an error message
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at broadcast time, which is why every caller sets the status
		// before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns the most recent {@link Playlist} loaded from a playlist file.
	 * 
	 * @return Playlist item object currently loaded, or null if no playlist has been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the current status of this service is {@link PlaylistStatus#EXPANDING}, false otherwise.
	 * 
	 * @param context Any wrapped context of the application package implementing this class
	 * 
	 * @return True if last saved status of the playlist was {@link PlaylistStatus#EXPANDING}, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the current status of this service is {@link PlaylistStatus#LOADING} or 
	 * {@link PlaylistStatus#EXPANDING}, false otherwise.
	 * 
	 * @param context Any wrapped context of the application package implementing this class
	 * 
	 * @return True if last saved status of the playlist was either {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the current status of this service is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}, false otherwise.
	 * 
	 * @param context Any wrapped context of the application package implementing this class
	 * 
	 * @return True if last saved status of the playlist was either {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// this method is invoked before onStart(Intent, int)
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only parsing or playlist building is
		// cancelled. The builder is cancelled only while it is running or appending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoading reports true from the moment the request is
				// picked up.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// check that the filename is valid
				if (filename == null || "".equals(filename)) {
					// update the status of this service and
					// broadcast an error intent
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
				
				// Cancellation takes priority: a playlist that did load is then neither published
				// nor broadcast.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					// update the status of this service and
					// broadcast an error intent
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// update the app wide loaded playlist
						currentPlaylist = playlist;
						
						// broadcast an intent to indicate that a playlist was loaded successfully
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// update the status of this service and
					// broadcast an intent to indicate that the playlist was not loaded for some reason
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylistFile,
					// or still LOADING if the loader was expanding.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
				
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so a setCurrentPlaylist call during the expansion does
				// not change the base being built from.
				Playlist basePlaylist = currentPlaylist;
								
				// check that there is a base playlist to work with
				if (basePlaylist == null) {
					// update the status of this service and
					// broadcast an error intent
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				final String basePlaylistId = basePlaylist.id;
				
				// get extra information of this intent
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is off for an empty filename. A null filename passes this test and is
				// then rejected by savePlaylistFile with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					// update the status of this service and
					// broadcast an error intent
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					playlist = null;
					return;
				}
				else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
					// Stored in the field so ACTION_CANCEL and onDestroy can cancel it mid-build.
					builder = new PlaylistBuilder(basePlaylist.id, basePlaylist.name);
					if (builder != null) {
					String[] filenames = res.getStringArray(filesResId);
					String[] defaultTitles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					
					builder.author = basePlaylist.author;
					builder.source = basePlaylist.source;
					builder.info = basePlaylist.info;
					builder.artwork = basePlaylist.artwork;
					
					playlist = builder.addTracks(filenames, defaultTitles, 
							descriptions, trackTypes).build();
					}
					}
				}
				
				if (builder != null && builder.isCancelled()) {
					// update the status of this service and
					// broadcast an error intent
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if (playlist != null) {
					// update the status of this service and
					// broadcast an intent to indicate that the playlist was expanded successfully
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the base playlist, before currentPlaylist is replaced
					// by the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					
					if (playlist != null) {
						// first broadcast an intent to indicate that a playlist was expanded successfully
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// update the app wide loaded playlist
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Sent after currentPlaylist is updated, so a receiver calling
						// getCurrentPlaylist gets the expanded playlist.
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					
					// check if save is needed 
					if (saveAfterExpanding) {
						// save the expanded playlist using the specified filename
						savePlaylistFile(playlist, filename);
					}
				}
				else {
					// update the status of this service and
					// broadcast an error intent
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylistFile, so isSavingOrExpanding is true from
				// the start of the request.
				setStatus(PlaylistStatus.SAVING);
				// save the current playlist using the specified filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist makes savePlaylistFile report ERROR_SAVING.
				savePlaylistFile(currentPlaylist, filename);
				
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}
	
	// handle the cancel operation right after the service has been started
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here on the main thread rather than in onHandleIntent. IntentService queues
			// intents, so a queued cancel would run only after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				
				// Read by the worker thread after loading and before expanding.
				cancelled = true;
				
				if (loader != null) {
					// cancel the loader
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					// cancel the builder
					builder.cancel();
				}
				
				// stop the service immediately
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
