/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * result through local broadcasts and records its progress as a PlaylistStatus in private shared
 * preferences. onHandleIntent picks the branch from the intent action. Loading checks the stored
 * playlist's age, expanding builds a new playlist from four string-array resources, and saving
 * writes the current playlist through a PlaylistLoader. The current playlist lives in a static
 * field shared with the static helpers. A cancel intent is handled in onStartCommand on the main
 * thread, where it sets volatile fields that the worker checks after each step.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524438_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX =
			"com.PriraRex.MRSong.Audio524438.PlaylistManager.";
	
	/**
	 * Name of the preferences file that holds the last status under STATUS_KEY. setStatus and
	 * getStatus must use the same name, or getStatus falls back to UNKNOWN.
	 */
	private static final String PREFERENCES_NAME =
			"com.PriraRex.MRSong.Audio524438.PlaylistManager";
			
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.PriraRex.MRSong.PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long. When absent, loads default to MAX_AGE_MILLISECS; a value of zero or less
	 * accepts any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String STATUS_KEY = "STATUS";
	
	// default maximum age of a stored playlist: one day
	static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static, so it outlives each service instance and is reachable from the static accessors. It
	 * is written on the worker thread without synchronization.
	 */
	private static Playlist mPlaylist;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 * Nothing shown clears it again for this instance.
	 */
	private volatile boolean mCancelled;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile Playlist.PlaylistLoader mLoader;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Puts a maximum age of 0L, so a playlist built from this intent is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio524438_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio524438_PlaylistManager(){
		super("Audio524438_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the loader finishes, is neither cancelled nor failed, and its
	 * age fits maxAge; otherwise it returns null and sets a status. For example, with maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms before now, the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		mLoader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		try{
			// Taken before the load starts, so the age is measured from the start of the request.
			long now = System.currentTimeMillis();
			mLoader.load(this, filename);
			// If the loader is cancelled or failed without throwing, the method returns null; a
			// failure is ERROR_LOADING.
			if ((!mLoader.isCancelled()) && (!mLoader.hasFailed())){
				long age = now - mLoader.timestamp;
				// a non-positive maximum age accepts a playlist of any age
				if (maxAge <= 0L || (age >= 0L && age <= maxAge)){
					playlist = mLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Runs before onHandleIntent makes the playlist current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}else{
					setStatus(PlaylistStatus.STALE);
				}
			}else if (mLoader.hasFailed()){
				// A cancelled loader that has not failed leaves the status at LOADING;
				// onHandleIntent then reports the cancellation.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}catch (FileNotFoundException ex){
			setStatus(PlaylistStatus.NOT_FOUND);
		}catch (IOException ex){
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)){
			returnValue = PlaylistStatus.valueOf(
					preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// While the status is SAVING, mLoader holds the loader created in savePlaylist, so it is
		// not marked cancelled here.
		if ((mStatus != PlaylistStatus.SAVING && mLoader != null) &&
				(mLoader.isPending() || mLoader.isRunning())){
			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())){
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if (intent == null){
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			
			// A missing or empty filename fails at once, without touching the loader.
			if (filename == null || ("".equals(filename))){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}else{
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
	
				// Cancellation is checked after the load and wins over a loaded playlist, so a
				// cancelled request never becomes current.
				if (mCancelled ||
						((mLoader != null && mLoader.isCancelled()) ||
						(mExpander != null && mExpander.isCancelled()))){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}else if (playlist != null){
					if (playlist != null){
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before the broadcast, so receivers that
						// call getCurrentPlaylist see it.
						setCurrentPlaylist(playlist);
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcastManager.sendBroadcast(messageIntent);
					}
				}else{
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					messageIntent.putExtra(EXTRA_STATUS, mStatus.name());
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(messageIntent);
				}
			}
		}else if (ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			final String playlistId = (playlist != null ? playlist.id : null);
			if (playlist != null){
				Playlist expandedPlaylist = null;
				
				// Each array id defaults to 0 when absent, which is not a valid resource id, so
				// all four extras are needed before getStringArray is called.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Both conditions must hold: the flag is true and the filename is not empty. A
				// null filename passes the empty test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(outputFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before any resources are read, so a cancel that arrives early skips the
				// expansion entirely.
				if (mCancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}else{
					Resources resources = getResources();
					if (resources != null){
						mExpander =
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						
						if (mExpander != null){
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions =
									resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							mExpander.author = playlist.author;
							mExpander.artworkUrl = playlist.artworkUrl;
							mExpander.description = playlist.description;
							mExpander.genre = playlist.genre;
							expandedPlaylist = mExpander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
	
				if (mExpander != null && mExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}else if (expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the current playlist as it was before expansion, and before
					// setCurrentPlaylist replaces it.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null){
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						mBroadcastManager.sendBroadcast(messageIntent);
					}
					// Saves the expanded playlist, which is already current by this point.
					if (saveAfterExpanding){
						savePlaylist(expandedPlaylist, outputFilename);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}else if (ACTION_SAVE.equals(action)){
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if there is none, savePlaylist sets ERROR_SAVING
			// and broadcasts an error.
			Playlist playlist = getCurrentPlaylist();
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())){
			mCancelled = true;

			if (mLoader != null){
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (mExpander != null){
				mExpander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		mPlaylist = playlist;
	}

	/**
	 * Replaces mLoader with a loader that wraps the playlist. Success sets SAVED and broadcasts
	 * the filename; an IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || (filename == null) || ("".equals(filename))){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}else{
			setStatus(PlaylistStatus.SAVING);
			if ((mLoader = new Playlist.PlaylistLoader(playlist)) != null){
				try{
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(messageIntent);
				}catch (IOException ex){
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set first, then the status is written with commit, so getStatus called after
	 * this returns already reads the new value.
	 */
	private void setStatus(PlaylistStatus status){
		mStatus = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is copied from mStatus, so setStatus must run first. The filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null){
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(messageIntent);
	}
	
	static Playlist getCurrentPlaylist(){
		return mPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand request may save its result.
	 */
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Public access to the package-private ACTION_PREFIX.
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

}
