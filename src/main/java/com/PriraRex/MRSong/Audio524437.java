/*
 * An activity that shows a fixed playlist built from this screen's resource arrays, drives a bound
 * AudioService through started-service intents, and keeps each row's download state in step with
 * an AudioCacheService. onCreate either builds the playlist at once or asks
 * Audio524437_PlaylistManager to load it. The manager answers with local broadcasts and hands the
 * result over through its static current-playlist slot, and PlaylistManagerReceiver then passes
 * that playlist to the service, the adapter and the background CacheSyncTask. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them again.
 * Shuffle and repeat modes are stored in shared preferences and read back whenever a mode is
 * needed. Per-track context menu actions (system sounds, sharing, track info dialogs, downloads)
 * keep any permission round trip in pendingRequestCode and pendingTrackIndex.
 */
package com.PriraRex.MRSong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio524437 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key
     * to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Sent with each load, save and expand request this class makes, and used for the load intent
     * built for download-then-play, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio524437_playlist.json";

    /**
     * Set only by onToolbarSwatchReady when it receives a real colour, and then painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing. Several
     * checks compare it with the no_track string to tell whether the placeholder is showing, and
     * it is saved under "StatusText" and restored in onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection is established. Cleared in onStop after unbinding, or when the
     * connection drops, so onStart knows to bind again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured from the live view in
     * onSaveInstanceState, restored in onCreate, reset to 0 for new stream info, and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by the track info dialog (id 2). fillTrackInfo or the track info tasks fill
     * them, onPrepareDialog shows or hides each section by whether its text is empty, and they
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onPrepareDialog for the progress dialog (id 3) reads
     * it and starts a task. It is saved as "GettingTrackInfo", so a recreated activity can notice
     * that a fetch was still running.
     */
    AudioItem pendingItem;
    /**
     * The fetch in progress, if any. The progress dialog's cancel listener, showStreamInfo and
     * onDestroy cancel it or drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by shouldFetchMetadata, so a matching URL skips the remote fetch.
     * It is carried through the saved state under "LastBad7Html", and volatile makes a write on
     * any thread visible to those reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 start once the playlist and the service are both available. onCreate
     * clears it, and onServiceConnected and refreshPlaylistAdapter clear it again after acting on
     * it.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh action was removed.
     * startRefreshAnimation then records the request in startProgressWhenReady instead of
     * animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation that was requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is kept across recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. Its buttons and its cancel listener
     * clear it, and onCreate uses it to request an immediate playlist load (max age 0) after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same playlist, so that later index changes are seen by both sides.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the default title id. Share actions use that id for their
     * fallback message.
     */
    int titleId = -1;
    /**
     * -1 means no system-sound action is pending. The code is the menu type (1 to 3) and
     * pendingTrackIndex is the track index, and both are cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors replaces both with colours taken from the toolbar theme
     * or the swatch before the indicators are drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound tracks an established connection, and serviceBindRequested tracks a bindService
     * call that may not have connected yet. onStop unbinds when either is set, so a pending bind
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every BlinkTimer tick, so the current-time text alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first sees both
     * the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection. On connect it adopts the service's playlist if it is the same one, or
     * hands over the activity's playlist when the service has none, and then starts any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The null checks below also cover the
            // case where this reference yields null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused player makes the elapsed time blink as soon as the screen reconnects, just
            // as the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's instance makes the list show the index and state the
                    // service is really using, instead of a separate copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(isCacheSyncEnabled());
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(isCacheSyncEnabled());
                }
                // An explicit auto-play track wins over the generic start request, and both
                // requests are cleared so neither fires twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are redrawn from the stored modes after the connection, because
            // applyThemeColors drew them with the inactive tint.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // selectCache comes before mergeCache, and both run before syncCache, so the sync task
            // reads the cache state these two calls leave behind.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio524437_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheApi is dropped with the connection because it depends on the cache service
            // being bound.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Started when playback is paused and stopped by stopBlinking, which also makes the time
     * visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second. It reschedules itself only while the service reports
     * playing, so the loop ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known. The bar still gets -1, which ProgressBar
                    // clamps to 0, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds the share text for a track. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". Title "Song" with only album "B" gives "Song (B)". A track
     * with a URL gets its uri after a space. A track without a title falls back to its uri, and
     * the text is finally placed into the listening_to resource string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists. A bare title
                // stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items with a URL also carry their link. With a non-empty title the two are
                // joined by one space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text goes through the format string, so the result carries the resource's
        // fixed wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Ensures storage permission before setting a system sound. Without the permission it either
     * shows a rationale dialog or asks directly, with the sound type as request code. With the
     * permission granted it calls setAsSystemSound at once and clears the pending pair.
     */
    private void saveToSystemWithPermission(int type, int index) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can recover the type
        // and track after the asynchronous round trip.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before. The explanation is shown first, and the
            // request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio524437.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Maps menu type 1 to ringtone, 2 to notification and 3 to alarm. Any other type does
        // nothing, but the pending pair is still cleared below.
        switch (type) {
            case 1:
                setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the resources again on NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.PriraRex.MRSong.Audio524437.PlaylistManager.action.LOAD", null, this,
                Audio524437_PlaylistManager.class);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Identity comparison: only the shared TrackInfo.empty() instance counts as no metadata.
     * A song title is appended after a blank line, for example "Station", a line break twice, then
     * "Song". The artist, album and year fields are cleared so that onPrepareDialog hides those
     * sections for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo metadata) {
        if (metadata != null && metadata != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + separator + separator + metadata.getTitle() : item.title;
            // The stream status block holds five lines, one per line separator: online or offline
            // (any non-zero status counts as online), current and unique listeners, peak, maximum,
            // and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, while the description is always copied
        // from the item, even when it is null.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a track info task's listener. The dialog work is posted to handler, which
     * was created with the activity and so runs on the main thread, where it drops the progress
     * dialog and shows the info dialog.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo metadata) {
        // Cleared before posting, so a state save in between no longer stores the item as a fetch
        // in progress.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // New info always opens scrolled to the top, rather than at a position saved
                    // for an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint, and SHUFFLE tints the current
     * drawable with the active colour. Any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, reshuffling for
     * SHUFFLE. It then redraws the indicator, stores the mode under "PLAYLIST_MODE" and shows the
     * optional status text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist instance. It gets the same mode, so the next
        // automatic advance follows the choice.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled here only when there is no activity playlist or the
                // two hold different tracks, so a list with the same tracks is not shuffled a
                // second time.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the loadShuffleMode calls that follow at once, such as
        // those in onPrepareOptionsMenu and onClick, already see the new value.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            if ((editor = prefs.edit()) != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options menu callers pass null, so only the toolbar toggle shows a toast.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active. Any other value falls back to the inactive plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, then redraws the indicator and
     * stores the mode under "REPEAT_MODE" for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            if ((editor = prefs.edit()) != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). Back or a touch outside the dialog goes to cancelListener, so every way
     * out clears the pending pair.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is playing this screen's playlist, so another screen's playback still shows Play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // A constant switch checked around player and cache updates.
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * False when the cache service is unbound or the name is empty. Otherwise the service turns
     * the name into a path and the file system decides.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // True unless the URL is the one stored in lastBadHtml.
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The same formatter is used by refreshPlayerUi, the broadcasts and the seek listener, so
     * every time text looks alike.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending type and track, then offers the system's write-settings screen for this
     * package, started with request code 50. onActivityResult checks the permission again and
     * replays saveToSystemWithPermission with the stored pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PriraRex.MRSong"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service and carries over the track the service is
     * already on. If the service is on index 3 of a separate copy of the same playlist,
     * newPlaylist gets current index 3 and the service's player state before it is set. A service
     * holding a different playlist keeps it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already uses the activity's previous instance, nothing has to
                // be carried over, and only the player state is copied below.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist is left alone: the return skips setPlaylist, so the
                        // service keeps playing its own list.
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item being
                    // played. Otherwise the item is searched for in the new list.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // The search goes by item first and then by uri alone. A miss leaves
                            // -1, which isValidIndex rejects below, so the new list keeps its own
                            // index.
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copied so the new list reports playing, paused or stopped the way the service
                // does, and savePlaybackState then saves the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls. A color of -1 means taking the primary text colour of the
     * toolbar theme, and any other value is used as the active colour directly. The inactive
     * colour is the theme's secondary text colour derived from the active one, or equal to it when
     * the theme attribute is missing.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        ImageView imageView;
        TextView textView;

        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start with the inactive tint. updateModeIndicators later recolours
        // whichever mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone has telephony. Each
     * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the sound type.
     */
    private void setAsSystemSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index, such as -1 left by a cleared pending pair, gives a null item
                // and the "could not get selected item" toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio cannot take a ringtone, while notification and
                    // alarm sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's index is set before the track is taken from the adapter. The track comes from
     * the adapter at index, and nothing happens if it is missing or the service is not bound.
     * startService keeps the player running apart from this binding. If the binding was lost, it
     * is requested again, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service's play action receives the index explicitly, so it starts the clicked
            // row even when its own playlist index differs.
            intent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes refreshPlayerUi treat the title as unset, so the new
            // track's now-playing text replaces the previous title.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Only ringtone,
     * notification and alarm are accepted, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is stored even if the view cannot be found yet, so the placeholder checks and the
     * saved state stay accurate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes an expander playlist with the fixed id and the stored modes as the manager's
     * current playlist, then asks the manager to expand the four track resource arrays and save
     * the result. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast ends the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.PriraRex.MRSong.Audio524437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524437_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string as the one the non-expandable path in onCreate uses.
        expander.id = "Audio524437/playlist_964910_739462_524437";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService, so the service already finds the expander when it handles the
        // intent.
        Audio524437_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524437_track_files);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524437_track_titles);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524437_track_descriptions);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524437_track_types);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use. It then resyncs
     * cache marks, restores the saved scroll row and runs any pending auto-play. Playback starts
     * only when the service is stopped, or paused on another playlist, so a track paused on this
     * same playlist is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524437));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first visible row written by savePlaybackState. Without a saved value
            // the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track plays if the service is stopped, or if it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    // Nothing was requested, so neither flag has anything to clear.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * A named preferences file, so the stored modes do not depend on this activity's class the way
     * getPreferences data does.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PriraRex.MRSong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so whenever the preferences exist the result is never null
     * and the playlist or service fallback is not reached. An unrecognised stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode storedMode = null;
        if ((prefs = getPrefs()) != null) {
            storedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return storedMode == null ? (playlist != null ? playlist.repeatMode
                : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF)) : storedMode;
    }

    /**
     * Works like loadRepeatMode, with SEQUENTIAL as the stored default and the same valueOf
     * behaviour for unknown names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode storedMode = null;
        if ((prefs = getPrefs()) != null) {
            storedMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return storedMode == null ? (playlist != null ? playlist.shuffleMode
                : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL)) : storedMode;
    }

    /**
     * Saves the list position, the player state and the current track into this activity's private
     * preferences. onPause calls it, and the refresh action calls it before expanding. Nothing is
     * written while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example in an empty list, and 0 is
            // stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                if ((editor = prefs.edit()) != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates the prev and next routing, the Pause button, the seek bar and every player broadcast,
     * so another screen's playback never drives this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need the settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is counted as having telephony. Only an explicit PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists, the
     * request is only recorded so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears the reference. When this
     * screen's playlist is playing it syncs max, position, times and the title, attaches the seek
     * listener and starts polling. Otherwise it shows the idle state with the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, nothing was set yet,
                    // or the placeholder is showing, so a message set by a broadcast, such as an
                    // error, stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Polling starts only while audio is playing. progressUpdater then keeps
                    // itself going until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this screen's playlist is the one
                // playing. Progress set by code is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state, used when there is no service or it is playing another screen's list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so no row keeps a playing mark after the service moved elsewhere.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and then starts the save, in that order, so
     * the service writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PriraRex.MRSong.Audio524437.PlaylistManager.action.SAVE", null, this,
                Audio524437_PlaylistManager.class);
        intent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio524437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view has been found, and it always leaves the text visible when
     * it does stop the timer.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored modes rather than the playlist fields, which the
     * preferences can override.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView's -1 for a position that no longer exists, are
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * The group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info, 12 download, 13 cancel download, 19 delete downloaded file), and the item id carries the track index. onContextItemSelected relies on both. The
     * ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An index outside the playlist adds nothing, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs the ringtoneMenuEnabled switch. The other sound
            // entries depend only on their own switches.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track offers the one cache action its state allows.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service the status counts as NONE, so the plain download
                // entry is offered.
                CacheItem.Status cacheStatus = (audioCacheService != null) ? audioCacheService.getCacheItem(audioItem.uri).status : CacheItem.Status.NONE;
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is shared through the static parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values were stored by requestWriteSettingsPermission. The replay still has
                // to pass the storage permission check in saveToSystemWithPermission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveToSystemWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // The user came back without granting the permission, so the pending system-sound
                // action is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player controls. Play sends the playlist and its current index to the service,
     * and Pause and Stop send intents. Prev and Next go to the service only while it plays this
     * playlist, and otherwise they just move the local cursor. Shuffle toggles the stored mode,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Another playlist (or none) is playing, so only the highlighted row moves and the
                // playing audio is untouched.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The stored mode decides, so the toggle stays right even when the playlist field
                // was changed elsewhere.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode current = loadRepeatMode();
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem selected) {
        int itemId = selected.getItemId();
        // Items without an id did not come from the track menu, so super handles them.
        if (itemId == -1) {
            return super.onContextItemSelected(selected);
        }
        int groupId = selected.getGroupId();
        // Track info is fetched asynchronously. Showing the progress dialog makes onPrepareDialog
        // start a task for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // The write-settings permission is checked first. Once it is granted,
                // saveToSystemWithPermission still checks storage access.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToSystemWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToSystemWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToSystemWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Stays null if the playlist or the item is missing. A toast then explains
                    // why, and the case breaks to the shared return.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String shareMessage = buildNowPlayingText(track);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, TitleUtils.getTitle(this, titleId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Download-then-play: a play intent for this track index, with the playlist id, the
            // manager prefix, the title and a pending reload intent, is wrapped in a PendingIntent
            // and attached to the download request.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from NotificationIds, so
                        // one queued download's intent is not reused for another track.
                        int intentRequestCode = NotificationIds.nextId();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.PriraRex.MRSong.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio524437_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.PriraRex.MRSong.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio524437_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the download is
                            // started as a service intent that carries the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download without autoplay. Like group 11, it falls back to a started-service
            // intent when the cache service is unbound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound service. Without it the case breaks and still reports the
            // item as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                return true;
            // Pause is sent only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopServiceIntent);
                    return true;
                }
                break;
            // Restarts a track from the beginning. The service seeks to 0 if the track is the
            // current one, and the cache's stored progress for its URL is zeroed as well. Rows are
            // redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track both the player and the cache are reset. For any other
                    // track only the stored progress is.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.PriraRex.MRSong.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(selected);
        }
        // Reached by every case that broke out without acting, so such selections are still
        // consumed rather than passed to super.
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores the track info state.
     * It reads the auto-play extra and then gets a playlist in one of three ways: requesting a
     * load for expandable resources, building it at once from the resource arrays, or, when the
     * manager is already loading, only restoring the flags and the refresh spinner.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524437_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of a
            // replacement id.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleId == -1) {
            titleId = TitleUtils.getDefaultTitleId(this);
        }
        // Set when the saved state shows a track info fetch in progress, so the playlist load
        // below requests a fresh file.
        boolean trackInfoNeedsRefresh = false;
        if (saved != null) {
            showingTrackInfo = saved.getBoolean("ShowingTrackInfo");
            // Saved-state keys must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = saved.getString("LastBad7Html");
            pendingItem = saved.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoNeedsRefresh = true;
            }
            trackInfoTitle = saved.getString("TrackInfoTitle");
            trackInfoAlbum = saved.getString("TrackInfoAlbum");
            trackInfoArtist = saved.getString("TrackInfoArtist");
            trackInfoYear = saved.getString("TrackInfoYear");
            trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
            trackInfoDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
            statusText = saved.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = saved.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning nothing plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;
        // While the manager is already loading, no second load is started, because its broadcast
        // will deliver the playlist anyway.
        if (!Audio524437_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524437_track_types,
                    R.array.Audio524437_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's limit normally applies. While a track info dialog is shown or being
                // fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoNeedsRefresh) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Resources that need no expanding are built in place, so the list is filled right
                // away without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio524437/playlist_964910_739462_524437";
                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio524437_track_files,
                        R.array.Audio524437_track_titles, R.array.Audio524437_track_descriptions,
                        R.array.Audio524437_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With a saved state, playlistExpandable and needRefreshAction were already restored
            // above and are left as they are.
            if (saved == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524437_track_types, R.array.Audio524437_track_files);
            }
            if (Audio524437_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means taking the colours from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields. Dialog 3 is the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so a later save does not restore a fetch in progress.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = gettingInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the share item as an action when enabled, and keeps the refresh item only for
     * expandable playlists. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the fetch task and the service reference are dropped here. The bindings and receivers
     * were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set handled. The shuffle items leave it false, so
     * super.onOptionsItemSelected still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // -1 means no current track, which shows the toast instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text in priority order: the service's now-playing text (unless it is the
                // placeholder) plus the current item's URL, then the local current item, then a
                // message built from the default title.
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, TitleUtils.getTitle(this, titleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The scroll row and player state are saved each time the screen loses focus, so
     * refreshPlaylistAdapter can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo fields and hides any section whose text is
     * empty. Dialog 3 starts the fetch suited to pendingItem: remote for live streams, an asset
     * descriptor for bundled files, or the uri for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs only while the info dialog is marked as showing and its view exists, so a
            // closed dialog is not refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the text is laid out and the
                        // saved offset can actually be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Nothing is fetched when pendingItem is null. The empty progress dialog is then
            // removed by the post below.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL matches lastBadHtml skips the network fetch and shows
                    // empty stream info.
                    if (shouldFetchMetadata(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    // TrackInfo.empty() makes fillTrackInfo show only the item's title and
                    // description.
                    showStreamInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                // Bundled assets are opened as file descriptors, because the task cannot read them
                // by uri.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Folder "audio" and file "a.mp3" give "audio/a.mp3". A null or empty
                        // folder uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                LocalTrackInfoTask urlTask = new LocalTrackInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // Removal is posted, so it happens after the current showDialog call has finished with
            // the dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens, so they follow changes made by the toolbar toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Any stored mode other than SEQUENTIAL checks the "on" item.
                int id = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type stored by saveToSystemWithPermission, and
     * pendingTrackIndex names the track. A denial or an empty result array does nothing, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. If the manager reports EXPANDED, the resources are expanded
     * again. If it reports SAVED, the stored file is loaded when older than a day. Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio524437_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration change until onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the fields, the live scroll offset of the info dialog is read here, because onCreate
     * restores trackInfoScrollY only from the saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is in progress, so onCreate can tell that one was pending from
        // the key being present.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, and registers four local
     * broadcast receivers. Every step is skipped when already done, so repeated onStart calls do
     * not bind or register twice. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Loaded on each start, so a preference changed elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested only once per start. serviceBindRequested stays set until onStop,
        // even before onServiceConnected runs.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.PriraRex.MRSong.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the player. Its broadcasts mark the tracks again.
        if (!cacheServiceBound) {
            bindService(new Intent("com.PriraRex.MRSong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null exactly when unregistered, because onStop unregisters and
        // then nulls it.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.PriraRex.MRSong.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.PriraRex.MRSong.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.PriraRex.MRSong.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.broadcast.STATE_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.POSITION_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.TRACK_CHANGED");
            filter.addAction("com.PriraRex.MRSong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PriraRex.MRSong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the controls immediately. The seek bar and title are looked up again after onStop
        // cleared them.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync, and
     * releases both bindings and all receivers. Cached views are cleared so the next start looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A playlist built directly from resources is not written to storage.
        if (playlistExpandable && !Audio524437_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // A bind that was requested but has not connected yet is unbound too, so the connection is
        // released either way.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlinking();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views force lookups on the next start, so no references to views from before the
        // stop remain.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means no swatch colour, so the control bar background is left unchanged while the
        // text colours are still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the stored modes.
     * PLAYLIST_NOT_LOADED starts an expansion, and ERROR stops the spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: the service takes the new
                // list only if it had none or was playing the same one.
                boolean merge = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from the preferences, so any modes stored in the loaded file are
                // overridden by the user's last choice.
                Playlist.RepeatMode rmode = loadRepeatMode();
                Playlist.ShuffleMode smode = loadShuffleMode();
                Playlist loadedList = Audio524437_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved back again. The expanded branch below skips this,
                    // because its request asked the manager to save after expanding.
                    savePlaylist();
                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable stored playlist, so the resources are expanded instead, which in turn
            // sends PLAYLIST_EXPANDED.
            if ("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean merge = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rmode = loadRepeatMode();
                Playlist.ShuffleMode smode = loadShuffleMode();
                Playlist loadedList = Audio524437_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only an expansion error stops the refresh spinner. Save and load errors change
            // nothing on screen.
            if ("com.PriraRex.MRSong.Audio524437.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusText = intent.getStringExtra("com.PriraRex.MRSong.PlaylistManager.extra.STATUS");
                if (errorStatusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws.
                    switch (PlaylistStatus.valueOf(errorStatusText)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A cache was loaded, a download finished or a cached file was deleted: the tracks are marked
     * from the cache again and the rows redrawn.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Marks the tracks from the cache in the background and shows the rows' cache state.
     */
    void syncCache() {
        // Cancels any earlier sync so that only one task updates the cache marks, then hands the
        // adapter the current cache service, which is null while unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        // The adapter gets the cache reference even before the task finishes, so rows draw with
        // the current service.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
        }
    }

    /**
     * Updates the controls from player broadcasts: state changes, seek positions, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped, so this screen shows only
            // its own playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.PriraRex.MRSong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.PriraRex.MRSong.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears the title to an empty string, unless the no_track
                    // placeholder is already shown.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so the playing and paused marks move with
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.PriraRex.MRSong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.PriraRex.MRSong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                    return;
                }
                return;
            }
            // An empty text becomes the no_track placeholder. While the player is stopped, any
            // real text is blanked unless the placeholder is already showing.
            if ("com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.PriraRex.MRSong.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Error messages replace the title, and refreshPlayerUi keeps them until the
            // placeholder returns.
            if ("com.PriraRex.MRSong.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.PriraRex.MRSong.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each tracked item's cache flags in line with
     * the files present and the caching setting. With a bound player it also restarts queued
     * downloads, clears stale playing marks and stamps the current item's play status. The result
     * says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute. The task reads the playlist and the services through
         * it.
         */
        Audio524437 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Stays false when nothing changed, or when the playlist or the cache service is
            // missing, so no redraw is triggered.
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoCachingEnabled = CacheSettings.isAutoCachingEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off-list, a sentinel empty item stands in, so isSameAs never matches any
                    // row.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(playlistUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUrl);
                                // A cached flag survives only while caching is on and the file
                                // still exists. Otherwise the item is marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(playlistUrl, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-caching enabled, a QUEUED item is restarted if it
                                // is downloadable and not a live stream. Otherwise, a PLAYING or
                                // STREAMING status on anything but the service's current item is
                                // reset to STOPPED.
                                if (autoCachingEnabled && status == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The row the service is playing gets STREAMING, PLAYING or PAUSED
                            // according to the player.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current item's status as it was.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(playlistUrl, newStatus);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled, using the same
                    // file-existence rules as above.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(playlistUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUrl);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(playlistUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or one with no changes leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean needUpdate) {
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
