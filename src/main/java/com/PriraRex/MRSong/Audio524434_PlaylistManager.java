/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one request at a
 * time, and reports each result as a local broadcast. Each action moves a status value through
 * writeStatus, which keeps it in a field and also commits it to shared preferences, so the static
 * is...() helpers can read it from any context without the service. The static currentPlaylist is
 * the shared handoff: a successful load or expand replaces it, while expand and save read it as
 * their input. A cancel intent acts in onStartCommand, before it is queued, by flagging the
 * running loader or expander so the worker thread stops.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524434_PlaylistManager extends IntentService {
	public Audio524434_PlaylistManager() {
		super("Audio524434_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Makes the given playlist the current one.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last writeStatus call even after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so cancellation sets the volatile flags here instead of waiting its turn in the
		// queue; the worker checks them around load and expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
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
	public void onDestroy() {
		// A running save is left alone, since status SAVING means the loader field holds the one
		// writing the file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy on the main thread read and
	 * change them while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every caller through getCurrentPlaylist and setCurrentPlaylist; a successful load
	 * or expand here replaces it.
	 */
	private static Playlist currentPlaylist;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, playlists older than DEFAULT_MAX_AGE_MILLISECS are rejected;
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist loadedPlaylist;
			Intent broadcastIntent;
			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is dropped and currentPlaylist stays as it was.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers read EXTRA_STATUS to learn which of those cases it was.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			Playlist inputPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (inputPlaylist != null) {
				playlistId = inputPlaylist.id;
				// Each extra is a string-array resource id; the four arrays read from them are
				// handed to expand together.
				final int filesStringArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int nameStringArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descStringArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeStringArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the flag; savePlaylist then still
				// turns a null filename into ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs so that a cancel or onDestroy on
						// the main thread can reach it mid-expansion.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesStringArrayId);
							String[] names = res.getStringArray(nameStringArrayId);
							String[] descriptions = res.getStringArray(descStringArrayId);
							String[] trackTypes = res.getStringArray(typeStringArrayId);
							expander.author = inputPlaylist.author;
							expander.artworkUrl = inputPlaylist.artworkUrl;
							expander.description = inputPlaylist.description;
							expander.genre = inputPlaylist.genre;
							expandedPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
				} else if (expandedPlaylist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the input playlist, before currentPlaylist is switched
					// to the expanded one.
					AudioService.onPlaylistExpanded(inputPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// save the expanded playlist only if the caller asked for it
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null one ends in
			// ERROR_SAVING.
			Playlist inputPlaylist = currentPlaylist;
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(inputPlaylist, saveFilename);
		}
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, or the load was
	 * cancelled or failed. maxAge of 0 or less skips the age check. An age below zero, meaning a
	 * timestamp in the future, counts as stale. Example: maxAge 86,400,000 and age 90,000,000
	 * gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// now is taken before the load, so the time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						// Only the fresh path hands the playlist to AudioService; a stale or
						// failed load leaves AudioService untouched.
						loadedPlaylist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// playlist file is missing
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename)) {
			writeStatus(PlaylistStatus.SAVING);
			// The loader goes into the shared field, where onDestroy sees status SAVING and does
			// not cancel it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, saveFilename);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached by every path that misses the early return: a null playlist, a null or empty
		// filename, or an IOException from save.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}
	
	private void writeStatus(PlaylistStatus newStatus) {
		// The field is set first so that broadcasts built afterwards carry the same value as the
		// stored one.
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				// A missing key gives UNKNOWN; otherwise the stored enum name is parsed back.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private static final String EXTRA_FILES_RES_ID = "com.PriraRex.MRSong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.PriraRex.MRSong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PriraRex.MRSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PriraRex.MRSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.PriraRex.MRSong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PriraRex.MRSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.PriraRex.MRSong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.PriraRex.MRSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.PriraRex.MRSong.PlaylistManager.extra.STATUS";
	/**
	 * ACTION_CANCEL is the action that onStartCommand checks.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_FILE = "com.PriraRex.MRSong.Audio524434.PlaylistManager";
	
	/**
	 * The current status name rides along so receivers of the single error action can tell
	 * cancellation and load, expand and save failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return "com.PriraRex.MRSong.Audio524434.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio524434_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * 24 hours in milliseconds is 86,400,000, which still fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
