/*
 * Runs a music player screen that lists a playlist of tracks, drives a bound playback service and
 * a bound cache service, and mirrors their state in the seek bar, time labels, title text and
 * play/pause buttons. The playlist is either built at once from resource arrays or, when those
 * arrays make it expandable, loaded, expanded and saved by a separate playlist manager service
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers. onStop saves an expandable playlist, cancels the
 * background cache sync, and undoes those binds and registrations. A row's context menu leads to
 * setting a ringtone, notification or alarm sound through a write-settings step and then a storage
 * permission step, and also offers sharing, a track info dialog fed by a background lookup, and
 * cache download actions.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is the click listener for the control buttons and both the track click and context
 * menu listener of PlaylistAdapter, which is why refreshPlaylistView passes this to the adapter
 * three times. Most of its state is changed by lifecycle callbacks, clicks and broadcasts, while
 * CacheSyncTask also reads playlist, audioService and cacheService from a background thread.
 */
public class Audio524436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Reported to analytics as the activity type by getActivityTypeForAnalytics.
     */
    private static final String AUDIO_SERVICE_TYPE_STRING = "Audio";

    /**
     * Maximum age of the saved playlist file, one day in milliseconds (86,400,000), sent with LOAD
     * requests from onCreate and onRestart; onCreate sends 0 instead when track info was being
     * shown or fetched before recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private static boolean enabledByDefault = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color from onToolbarSwatchReady, also painted as the background of the
     * music controls layout.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a new title may replace it.
     */
    private String statusText;

    /**
     * Service instance taken from the LocalBinder in onServiceConnected and cleared in onDestroy.
     * It stays null until the first bind completes, so every use is null-checked.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache connection's onServiceConnected and onStop's unbind or a disconnect;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Cache service bound in onStart and set to null in onStop. CacheSyncTask, the context menu
     * and the adapter all read it, and each handles null by skipping work or by sending an intent
     * to the cache service instead.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is tracked: syncCache cancels the previous one before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Layout of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved only while the dialog shows and reset to 0
     * for each fresh lookup result.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog. fillTrackInfo sets them from a lookup, and they are
     * saved and restored in the instance state so the dialog can be shown again after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as an unfinished lookup when
     * choosing the playlist max age.
     */
    AudioItem trackInfoItem;

    /**
     * Running lookup task, cancelled on destroy and when the progress dialog is cancelled;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by hasNewHtml: a live stream whose URL equals it is not queried remotely again,
     * and an empty result is shown instead. volatile makes a write from another thread visible to
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist the manager service must expand. It decides
     * whether loading, saving, refreshing and the restart reload happen, and it is saved so a
     * recreated activity keeps it while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track is played once the service binds or the list refreshes; it is
     * cleared after either of those acts, and onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu; null before the menu exists or when refresh was
     * removed. startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it then. It is saved across recreation so an expansion in progress keeps showing its
     * animation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be showing. showTrackInfo sets it, the dialog's
     * OK and cancel clear it, and it is saved so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi trackLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * String resource id of the default title, resolved once in onCreate; -1 means not yet
     * resolved. It supplies the share text fallback.
     */
    int defaultTitleId = -1;

    /**
     * Sound request carried across the permission dialogs and their results. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, matching the context menu group ids and the
     * permission request codes, and the index is a playlist position. -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Reread from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept so showToast replaces the text of the same toast instead of queuing new
     * ones.
     */
    private Toast toast = null;

    /**
     * Default ARGB color of the player icons and texts, white with an alpha of 0xDF;
     * applyThemeColors replaces it from the toolbar theme or the swatch.
     */
    private int playerIconColor = 0xDFFFFFFF;

    /**
     * Muted color for the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * True once onServiceConnected has run; onServiceDisconnected clears it.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is on its way.
     */
    private boolean serviceBindPending = false;

    /**
     * Feature switches for the context menu and the share action; onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blink timer gives the current time label; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the thread that builds it, which for an activity is the main
     * thread, so runnables posted from showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once, by whichever of onServiceConnected or refreshPlaylistView can act first, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it decides which copy of the playlist the
     * activity and the service share, then runs any auto-play request, so auto-play waits until
     * both the playlist and the service are there.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // LocalBinder exposes the service through serviceReference; the cast relies on the
            // playback service returning that binder.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // A service already paused on this playlist shows its paused state by blinking the
            // current time, as AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // adopt the service's copy of our playlist, or hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so the else branch hands ours
                // to the service.
                boolean usableServicePlaylist = (servicePlaylist != null && (servicePlaylist.size() != 0));
                if (usableServicePlaylist) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so the service's current index and player state show in the list
                    // and both sides then change one object. A different non-empty service
                    // playlist is left alone and the service keeps playing it.
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service gets our playlist with a zero retry count and
                    // setKeepPosition(false), the same reset playTrackAt does before playing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }

                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so the request runs only once. Example: AutoPlayTrack 2 plays index 2 and sets
                // autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its last reference, and
            // serviceBindPending stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect also runs a cache sync, since the rows cannot
     * show download state before the service exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is selected and the activity's own cache file merged before
            // syncCache, so the first sync reads the entries from both.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio524436_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // trackLoader is cleared together with the binding.
            trackLoader = null;
        }
    };


    /**
     * Blinks the current time label while playback is paused; each tick flips the label's
     * visibility and blinkVisible, and stopBlinking leaves the label visible.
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
     * Seek bar updater that reschedules itself every 1000 ms through seekBar.postDelayed only
     * while the service is playing, so a pause or stop ends the loop without a separate cancel;
     * refreshPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null
                    && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the label shows "0:00".
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    // progress not ready yet
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // keep updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * present, in parentheses and joined by commas, then the item's URL if it has one, all passed
     * through the listening_to format string. Example: title "Song", artist "Band", no album, year
     * "1999" and no URL give "Song (Band, 1999)" inside that format. Without a title only the uri
     * is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            // A non-empty title is required for the detailed form; otherwise the next branch falls
            // back to the bare uri.
            if (title != null && title.length() > 0) {
                String details = title;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a title alone
                // stays "Song" with no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    details += " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                }

                text = details;
                // The URL is appended only in the titled form; the untitled branch already uses
                // the uri as the whole text.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Builds the screen in a fixed order: the controls are inflated before their buttons are
     * looked up, saved state is read before the playlist is chosen, and the playlist then comes
     * either from the manager service when expandable or straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524436_activity_title);

        // The controls live in a ViewStub inflated here, so the play, pause and other buttons can
        // be found only after this block.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id their own layout gives them.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden, the button lookups below find
            // nothing, and their listeners stay unset.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // A button may already be cached, so each is looked up only when null, and a missing
        // button is skipped.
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

        // The track list is expected in the layout; unlike the buttons it is not null-checked.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = TitleUtils.getDefaultTitleId(this);
        }

        String status = null;
        boolean wasFetchingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys, including the track info
        // texts, the refresh animation state and whether the playlist is expandable.
        if (savedInstanceState != null) {
            // restore the track info so we can display it again
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a lookup was still running when the previous instance went
            // away.
            wasFetchingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects.
            status = savedInstanceState.getString("StatusText");
            if (status != null) {
                setTrackTitle(status);
            }

            // refresh icon animation should continue
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if there's an auto-play track index
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // While the manager service is still loading no new request is sent; the outcome of the
        // running load is expected as a broadcast to PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio524436_PlaylistManager.isLoading(this)) {
            // Expandability depends only on the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524436_track_types, R.array.Audio524436_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // load the saved playlist; without a previous instance it expires after a day
                loadPlaylist(!showingTrackInfo && !wasFetchingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously with the stored shuffle and
                // repeat modes and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so both ways of building this screen's playlist
                // give it one identity.
                expander.id = "Audio524436/playlist_964910_739462_524436";
                expander = expander.loadTracks(this, R.array.Audio524436_track_files, R.array.Audio524436_track_titles, R.array.Audio524436_track_descriptions, R.array.Audio524436_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, playlistExpandable was restored above, so only a fresh create
            // recomputes it.
            if (savedInstanceState == null) {
                // a playlist that is being loaded may be expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio524436_track_types, R.array.Audio524436_track_files);
            }
            // An expansion in progress keeps its refresh animation; before the menu exists the
            // request is stored in startProgressWhenReady.
            if (Audio524436_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Result of the storage permission request. The request codes are the sound types 1, 2 and 3
     * sent by applyWithStoragePermission, the track index comes from pendingTrackIndex, and a
     * denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set ringtone using previously passed track index
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set notification sound using previously passed track index
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set alarm sound using previously passed track index
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every result, including codes passed to the base
        // class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Result of the system write-settings screen, which requestWriteSettingsPermission opens with
     * request code 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // With the permission now granted and a request still pending, processing continues
            // with the storage permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Sets the player colors. With -1 the icon color becomes the contrast color of the toolbar
     * theme's primary color, and stays unchanged without a toolbar theme; any other value is used
     * directly. The inactive color is a muted mix of the primary color and the icon color, used
     * for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            // try to apply toolbar colors
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                playerIconColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }
        else {
            playerIconColor = color;
        }

        // Without a toolbar theme the inactive color equals the active one, so the indicators show
        // no off state by color.
        inactiveIconColor = playerIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getMutedColor(primaryColor, playerIconColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(playerIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(playerIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playerIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playerIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(playerIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(playerIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator later choose the color per mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(playerIconColor);
        }
    }

    /**
     * Parent navigation is allowed when the shared checker reports this activity reachable under
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the dialog, refresh and playlist flags that onCreate reads back. The track info scroll
     * is read from the live dialog view only while the dialog shows; otherwise no scroll key is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // A pending lookup item is stored so the next onCreate knows a lookup was running.
        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);

        // save our track info so we can display it again
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        // keep refresh icon animation going
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        out.putBoolean("NeedRefreshAction", needRefreshAction);

        // need to know if this list can be refreshed
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is the title currently shown; onCreate puts it back through setTrackTitle.
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancelling trackInfoTask keeps its result callback from running, so it cannot show a dialog
     * on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Records the first fully visible list row and, with a playlist, its player state name and
     * current index in this activity's own preferences. refreshPlaylistView scrolls back to
     * "listIndex", and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;

            // save where in the list we are, so we can scroll back to it later
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is completely visible the position is NO_POSITION, so 0 is stored and
            // the later scroll goes to the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                // none is completely visible, so use the beginning
                firstVisible = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // also save player state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * List and playback position are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * On returning to a stopped activity, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED starts a new expansion and SAVED reloads the saved file with
     * the one-day limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio524436_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is handing over state for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expanding the refresh item's action view shows the progress animation. Without the menu item
     * yet, the request is stored and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // start it as soon as the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any stored request, so a later menu creation
     * does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the maximum age.
     * PlaylistManagerReceiver adopts a playlist announced as PLAYLIST_LOADED and starts an
     * expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.PriraRex.MRSong.Audio524436.PlaylistManager.action.LOAD", null, this, Audio524436_PlaylistManager.class);
        loadIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", "Audio524436_playlist.json");
        loadIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Asks the manager to write the current playlist to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.PriraRex.MRSong.Audio524436.PlaylistManager.action.SAVE", null, this, Audio524436_PlaylistManager.class);
        saveIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", "Audio524436_playlist.json");
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is set before the service is started.
        Audio524436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a fresh expansion of the track arrays by the manager service, which is asked to save
     * the result. A skeleton playlist carries the id and the stored modes, while the resource ids
     * describe the tracks; the expanded playlist comes back with PLAYLIST_EXPANDED and replaces
     * the current one.
     */
    private void expandPlaylist() {

        // The application context ties the intent to the app rather than to this activity
        // instance.
        Intent expandIntent = new Intent("com.PriraRex.MRSong.Audio524436.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524436_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio524436/playlist_964910_739462_524436";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton is handed over through the manager's static field before the service
        // starts, as in savePlaylist.
        Audio524436_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524436_track_files);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524436_track_titles);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524436_track_descriptions);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524436_track_types);
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.FILENAME", "Audio524436_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not call savePlaylist itself.
        expandIntent.putExtra("com.PriraRex.MRSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // show the refresh animation while expanding
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, starts a cache sync, scrolls to the saved row and
     * runs a pending auto-play. It runs after each playlist change, from onCreate and from
     * PlaylistManagerReceiver.
     */
    void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once; later calls only swap the playlist into it.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524436));
        } else {
            PlaylistAdapter myAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }
        // Each new playlist needs its cache states marked again.
        syncCache();

        // scroll back to where we were
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Default 0 scrolls to the top when nothing was saved.
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // start playing the requested track
        if (playlist != null &&
                audioService != null) {
            // An explicit auto-play track starts only when the service is stopped, or paused on
            // another playlist, so a paused track from this playlist is not restarted. Example:
            // autoPlayTrack 3 while paused on this playlist plays nothing, yet the request is
            // still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)
                        ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an explicit track only autoPlayFirst can start playback; when it is
                // false nothing more happens.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)
                        ) {
                    playTrackAt(0);
                }
            }
            // From here on neither auto-play request fires again.
            autoPlayFirst = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_SERVICE_TYPE_STRING;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524436_activity_title);
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current
     * index; pause and stop send service actions; previous and next go to the service only when it
     * plays this playlist and otherwise only move the local index; the indicators cycle the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Without a service reference the button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist; player type 0 is the same value
                    // onStart and the download-then-play action send.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // Routing through the service keeps its own current track in step; the local move
                // only changes what the list highlights and what Play starts.
                if (isPlayingOurPlaylist()) {
                    final Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else {
                    // the service isn't playing our playlist, just move to the previous track in the playlist
                    if (playlist != null) {
                        // previous and next change the playlist's current index, and the whole
                        // list is redrawn to move the highlight.
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    final Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else {
                    // the service isn't playing our playlist, just move to the next track in the playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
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

    /**
     * Checks the submenu items matching the current shuffle and repeat modes each time the menu is
     * about to show, since the buttons can change those modes too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // update shuffle mode checkbox
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // update repeat mode checkbox
                int itemId;
                // Any mode not listed maps to the off item.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, turns share into an always-visible action when enabled, and keeps
     * the refresh item only when needRefreshAction is set, starting a refresh animation requested
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // find the share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // make it an action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // make sure it's got the icon
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is taken here so startRefreshAnimation can find it; a stored request is
        // started right after.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // let's show the refresh animation
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the menu without inflating its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs the selected option and falls through to the base class while handled is still false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (itemId == R.id.share) {
            handled = true;

            // Share text prefers the service's now-playing text unless it is the no_track
            // placeholder, then adds the service item's URL; otherwise it is built from the
            // playlist's current item, and finally the default title is used.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))
                        ) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null
                        && audioItem.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                // When the service is not prepared, the text comes from the playlist's current
                // item.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty result falls back to the default title.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, TitleUtils.getTitle(this, defaultTitleId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle choices leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_all) {
            // Repeat choices are handled here only when a playlist exists; otherwise they reach
            // the base class.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (itemId == R.id.refresh) {
            // Refresh saves the list position first, then starts a new expansion.
            handled = true;
            savePlaybackState();
            expandPlaylist();
        }
        else if (itemId == R.id.goto_current_track) {
            handled = true;
            // The current index is -1 when there is no current track, which gives the toast.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        }
        // Items not handled here go to the base class, whose answer becomes the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Label views are looked up lazily and cached; a missing view makes the setter a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and compared later.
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
     * Makes position the current index. If the adapter has that item and a service exists, the
     * service gets this playlist and a play intent for that index; controls are refreshed at once
     * when bound, otherwise the play intent is used to bind. Without a service only the index
     * changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter, not the playlist, supplies the item; a null item skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null &&
                audioService != null) {
            // make sure any playlist the service has is replaced with the current one
            audioService.setPlaylist(playlist);
            // A zero retry count and setKeepPosition(false) start the track from a clean state.
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", position);
            startService(playIntent);

            // look up the title view again on the next update
            titleView = null;

            // When bound the controls refresh now; otherwise onServiceConnected refreshes them
            // once the bind completes.
            if (serviceBound) {
                refreshPlayerControls();
            }
            else {
                // The pending flag stops onStart from issuing a second bind before this one
                // connects.
                serviceBindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" for getShuffleMode, and shows the
     * message if there is one; only the button path passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a separate playlist object, so its mode is set as well.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist with the same tracks is not shuffled again: after
                // onServiceConnected adopts the service's instance both fields point to one
                // object, and a second shuffle would reorder it twice.
                if ((playlist == null) || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit saves the mode synchronously to the shared preferences file from getPrefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE shows the icon in the full player color and SEQUENTIAL in the inactive color; any
     * other mode resets to the default icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = playerIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, stores
     * "REPEAT_MODE" for getRepeatMode and shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * player color, and ALL_TRACKS the plain icon in the player color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playerIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = playerIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings both indicators in line with the stored modes, after the service connects and after a
     * playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False when the service or playlist is missing; otherwise the playlist's isSamePlaylist
     * decides whether the service holds this playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only when playback is running and it is this playlist, so a service
        // playing another playlist leaves Play visible here.
        boolean showPause = (playing && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // if audio is playing, hide the play button
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // if audio is playing, show the pause button
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With the service on
     * this playlist the seek bar is enabled and filled from the service, and the progress updater
     * starts when playing; otherwise everything is reset to the idle state. Nothing happens when
     * the layout has no seek bar.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up on every call because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration in the service's position units, so positions
                    // map straight onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // set the title, unless it was already set after a track change
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the view was dropped (after playTrackAt
                        // or onStop), nothing was shown yet, or the no_track placeholder is
                        // showing, so a newer title set by a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position yet, which shows as the start of the track.
                    int position = audioService.getCurrentPosition();
                    String seekTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        seekTime = TimeFormatter.format(position);
                    } else {
                        // progress not ready yet, set progress to beginning
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTimeText(seekTime);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starting the updater here is how progress resumes after a Playing broadcast
                    // or a reconnect.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The early return skips the idle reset below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: disabled seek bar, zero times, the no_track title, no blinking, and a
            // redraw so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the seek bar up again if onStop
     * dropped it.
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

    /**
     * Empty messages are ignored; reusing the single toast lets a quick second message replace the
     * first.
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
     * Before Android 6.0 (API 23) writing system settings needs no special grant, so true is
     * returned; from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean isOK = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isOK = Settings.System.canWrite(this);
        }
        return isOK;
    }

    /**
     * Stores the pending request and asks for confirmation before sending the user to the
     * write-settings screen. OK opens that screen with request code 50 and onActivityResult
     * continues from there; the negative button and dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this app's package so the system screen shows its
                        // setting.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PriraRex.MRSong"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Second step after write settings: with storage permission already granted the sound is set
     * at once and the pending request cleared; otherwise the permission is requested with the
     * sound type as request code, after a rationale dialog when Android asks for one. Example:
     * type 3 and index 5 with permission granted call setAsSound(5, TYPE_ALARM).
     */
    private void applyWithStoragePermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true when the user denied the permission
            // before without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the request type from the
                                // field; onRequestPermissionsResult maps that code back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio524436.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Only types 1 to 3 set a sound; any other type just clears the pending request.
            switch (requestType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrackAt(adapterPosition);
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PriraRex.MRSong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored; the playlist and service are
     * consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // first see if we have a preference, then check the playlist or the service
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored text names no
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference first, then the playlist, the service, and
     * finally SEQUENTIAL. The stored string must name a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // first see if we have a preference, then check the playlist or the service
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With nothing stored, the SEQUENTIAL name is the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Builds a row's context menu. Each item's id is the row position and its group id the action,
     * so onContextItemSelected can act on any row with one switch.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no items.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            // menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 12 download,
            // 13 cancel download, 19 delete downloaded file
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone needs a phone radio, so devices without one get no ringtone item.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track offers the one cache action its state allows.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a cache service the status is taken as NONE.
                CacheItem.Status cacheStatus = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri).status : CacheItem.Status.NONE;
                // A cached file offers delete, a queued or running download offers cancel, and
                // anything else offers download.
                if (cacheService != null && cacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action. Groups 1 to
     * 4, 6, 12, 13 and 19 match those added in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 marks items not built by onCreateTrackContextMenu,
        // which go to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuTypeId = item.getGroupId();
        switch (menuTypeId) {
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
            case 2: // notification sound
            // The feature flag is checked again before starting; write settings come first and
            // storage permission second, with the group id carried as the request type.
            case 3: { // alarm sound
                boolean enabled = false;
                if (menuTypeId == 1) {
                    enabled = ringtoneMenuEnabled;
                }
                else if (menuTypeId == 2) {
                    enabled = notificationMenuEnabled;
                }
                else if (menuTypeId == 3) {
                    enabled = alarmMenuEnabled;
                }
                if (enabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(menuTypeId, position);
                    }
                    else {
                        requestWriteSettingsPermission(menuTypeId, position);
                    }
                }
                break;
            }
            // Share uses buildNowPlayingText for the chosen row, not for the playing track.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TitleUtils.getTitle(this, defaultTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download and passes the cache service a PendingIntent that starts the
            // playback service on this row's index, carrying the playlist id, the manager prefix,
            // the title, and a PendingIntent for the manager's load intent.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()
                            ) {
                        // Separate request codes from NotificationIds keep the two PendingIntents
                        // distinct, since Android hands back an existing PendingIntent whose
                        // request code and intent, ignoring extras, match.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        final Intent playIntent = new Intent("com.PriraRex.MRSong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PriraRex.MRSong.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_MANAGER_PREFIX", Audio524436_PlaylistManager.getActionPrefix());
                        if (title != null
                                && !title.isEmpty()) {
                            playIntent.putExtra("com.PriraRex.MRSong.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio524436_PlaylistManager.createLoadIntent(this, "Audio524436_playlist.json");
                        playIntent.putExtra("com.PriraRex.MRSong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        // Flags 0 create the PendingIntent or return an existing matching one
                        // unchanged.
                        PendingIntent pendingResultForPlaying = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingResultForPlaying != null) {
                            String url = audioItem.uri;
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(url, false, true, pendingResultForPlaying);
                            } else {
                                Intent downloadIntent = new Intent("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY_INTENT", pendingResultForPlaying);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, through the bound cache service or, without one, a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()
                            ) {
                        String filePath = audioItem.uri;
                        if (cacheService != null) {
                            cacheService.downloadFile(filePath);
                        } else {
                            Intent downloadIntent = new Intent("com.PriraRex.MRSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", filePath);
                            downloadIntent.putExtra("com.PriraRex.MRSong.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play actions start the row through playTrackAt.
            case 14: // play
            case 15: // play after buffering
                playTrackAt(position);
                break;
            // Pause and stop act only on the row that is current in a playlist the service is
            // playing.
            case 16: // pause
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingOurPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isPlayingOurPlaylist
                            && playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setKeepPosition(false);
                        final Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case 17: // stop
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingOurPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isPlayingOurPlaylist
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setKeepPosition(false);
                        final Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            // Reset clears the stored progress of the row's URL, and for the current row of this
            // playlist the player also seeks to 0. The list is redrawn only when something
            // changed.
            case 18: // reset playback position
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingOurPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean needRefresh = false;
                    if (isPlayingOurPlaylist
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service or, without one, a DELETE intent.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.PriraRex.MRSong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.PriraRex.MRSong.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks storage, the item and the device, then asks SetRingtoneService to set the sound with
     * the item, the playlist folder and the RingtoneManager type. Each failure shows a toast
     * instead: no mounted external storage, no playlist, an invalid index, a live stream, or a
     * ringtone on a device without a phone radio.
     */
    private void setAsSound(int trackIndex, int type) {
        // make sure external storage is available
        String storageState = Environment.getExternalStorageState();
        // Only mounted external storage passes.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // An invalid index is treated like a missing item.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // A live stream has no fixed file that could become a sound.
                    if (audioItem.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.PriraRex.MRSong.SetRingtoneService.RINGTONE_TYPE", type);
                        // do in the background
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers pass only these three types.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Treats the device as having a radio unless the telephony service reports PHONE_TYPE_NONE; a
     * missing TelephonyManager counts as a radio.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, each only when
     * not yet bound or registered, then refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // see if user has changed their player type choice
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindPending prevents a second bind while one started by playTrackAt or an earlier
        // onStart is still connecting.
        if (!serviceBound &&
                !serviceBindPending) {
            serviceBindPending = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.PriraRex.MRSong.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.PriraRex.MRSong.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound like the player. Its broadcasts mark the tracks again.
        if (!cacheServiceBound) {
            bindService(new Intent("com.PriraRex.MRSong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache broadcasts for loaded caches, finished downloads and deleted files each trigger a
        // fresh cache sync.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.PriraRex.MRSong.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.PriraRex.MRSong.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.PriraRex.MRSong.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        // Playback broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.PriraRex.MRSong.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.PriraRex.MRSong.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.PriraRex.MRSong.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.PriraRex.MRSong.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Results from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PriraRex.MRSong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs now with the current references; onServiceConnected refreshes again once the bind
        // completes.
        refreshPlayerControls();
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive takes no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and takes the stored modes, a missing file starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED broadcasts match none of the checks below and change nothing.
            boolean loaded = "com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean giveToService = true;
            if (loaded) {
                // The service gets the new playlist only when it exists and either has no playlist
                // or has the same one, so a service playing another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    giveToService = false;
                }
                // The stored modes are read before the playlist changes and then override the
                // loaded playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio524436_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs after the field is assigned, because
                    // syncServicePlaylist compares the service's playlist with the field, and
                    // before the list refresh so the carried-over current index is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back at once, unlike the expanded one, which
                    // the manager was asked to save.
                    savePlaylist();
                    // giveToService was decided against the old playlist, before the field was
                    // replaced.
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist is usable, so one is built anew by expansion.
            if ("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    giveToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio524436_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.PriraRex.MRSong.Audio524436.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.PriraRex.MRSong.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws when the status text names no PlaylistStatus constant; saving
                    // and loading errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
        // Cancelling only asks the old task to stop; it checks isCancelled on each track and skips
        // its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        // The adapter gets the current cache service, or null after onStop, for drawing row
        // states.
        if (trackList != null && trackList.getAdapter() != null) {
            ((PlaylistAdapter) trackList.getAdapter()).setCache(cacheService);
        }
    }

    /**
     * Points the service at newPlaylist while keeping what it plays. Callers assign newPlaylist to
     * the playlist field first. A service with no playlist simply receives the new one; one
     * holding a different playlist is left unchanged; one holding another instance of the same
     * playlist has its current track found in the new one and made current, and the player state
     * is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the field's instance, no index needs carrying
                // over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item still matches the playing
                    // item; otherwise the item is looked up in the new playlist by item and then
                    // by uri. Example: service index 4, but the playing item sits at 6 in the new
                    // list, so indexOf gives 6 and that becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Matching by uri covers items that compare unequal but point at
                                // the same track.
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state so the rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The service then holds the new playlist, with retries reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets the track info texts from a lookup result. With a non-empty result the title gets two
     * line breaks and the stream's own title, and a status block of online state, current and
     * unique listeners, peak, maximum and bitrate is built; otherwise only the item's title is
     * used. Artist, album and year are cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem trackInfoItem, TrackInfo result) {
        String shoutcastText;
        // The comparison is by reference with the shared TrackInfo.empty() instance, which is what
        // showTrackInfo receives when no lookup was made.
        if (result != null && result != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio One" and stream title "Now Song" give "Radio One", an
            // empty line, then "Now Song".
            if (result.getTitle().length() > 0) {
                trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + result.getTitle();
            } else {
                trackInfoTitle = trackInfoItem.title;
            }

            // Any nonzero status counts as online.
            int stringId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(stringId);
            shoutcastText = status + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = trackInfoItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // With these empty, onPrepareDialog hides the artist, album and year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }

    /**
     * Receives a lookup result and shows it. The task and pending item are cleared first so a
     * state save no longer records a lookup, and the dialog work is posted to the handler so it
     * runs on the main thread whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo result) {
        trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a new one.
                    removeDialog(3);
                    fillTrackInfo(trackInfoItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise.
     */
    private boolean hasNewHtml(String url) {
        boolean isOK = false;
        if (url != null) {
            isOK = !url.equals(lastBadHtml);
        }
        return isOK;
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk
     * and, when the service plays this playlist, with the player state. doInBackground returns
     * Boolean true when anything changed, and onPostExecute then redraws the list; the raw
     * AsyncTask type makes that result an Object that is cast back.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the background thread reads the activity's playlist and
         * services through it.
         */
        Audio524436 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean result = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Global cache settings; with caching disabled every cached entry is marked not
                // downloaded.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoCachingEnabled();

                // Two loops follow: with a service the pass also tracks playback states, without
                // one it only fixes downloaded flags.
                if (activity.audioService != null) {
                    boolean isPlayingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item is used when the service plays another playlist;
                    // isCurrentTrack is consulted only when the playlist is ours, so its value
                    // does not matter then.
                    AudioItem currentItem = (isPlayingOurPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int audioCount = activity.playlist.size();
                    for (int index = 0; index < audioCount; ++index) {
                        // Checked per track so a cancel from syncCache or onStop ends the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                // A cached entry whose file is gone, or any cached entry with
                                // caching off, is marked not downloaded. Example: a deleted file
                                // turns cached from true to false and sets the result.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        result = true;
                                    }
                                } else {
                                    // A DOWNLOADED status without the cached flag becomes cached
                                    // when the file exists, or NONE when it does not.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setDownloaded(filePath, true);
                                        } else {
                                            activity.cacheService.setStatus(filePath, CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // The status is read from the item fetched before the updates
                                // above.
                                CacheItem.Status status = cacheItem.status;
                                // With automatic caching on, queued downloadable tracks that are
                                // not live streams start downloading.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    // A row still marked playing or streaming that is not this
                                    // playlist's current track is set to STOPPED.
                                    if (!isPlayingOurPlaylist
                                            || !isCurrentTrack
                                            ) {
                                        activity.cacheService.setStatus(filePath, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            if (isPlayingOurPlaylist) {
                                if (isCurrentTrack) {
                                    CacheItem.Status status;
                                    // The current track gets STREAMING or PLAYING while playing
                                    // and PAUSED when paused.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            status = CacheItem.Status.STREAMING;
                                        } else {
                                            status = CacheItem.Status.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        status = CacheItem.Status.PAUSED;
                                    } else {
                                        // Other states leave the status alone and move to the next
                                        // track.
                                        continue;
                                    }
                                    activity.cacheService.setStatus(filePath, status);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int audioCount = activity.playlist.size();
                    for (int index = 0; index < audioCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.cacheService.isTracked(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setDownloaded(filePath, true);
                                        } else {
                                            activity.cacheService.setStatus(filePath, CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only if the task was not cancelled, something changed and the list still
            // exists.
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() &&
                    needRefresh &&
                    activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore any broadcasts if audioService doesn't exist or is playing a different playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }

            // State changes arrive as State names; afterwards the list is redrawn so row status
            // icons follow.
            if ("com.PriraRex.MRSong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.PriraRex.MRSong.extra.STATE");
                // valueOf throws if the state extra names no State constant.
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and the pause button early and clears the time
                    // for the coming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // clear current track time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title unless the no_track placeholder
                    // is showing.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which restarts the progress updater.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PriraRex.MRSong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int progress = intent.getIntExtra("com.PriraRex.MRSong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.PriraRex.MRSong.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a new text arriving while stopped
                // is blanked unless the placeholder is showing. Example: stopped with "Song A"
                // shown and "Song B" arriving gives an empty title.
                if (title == null ||
                        title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.PriraRex.MRSong.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String errorMessage = intent.getStringExtra("com.PriraRex.MRSong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Starts the timer that toggles the current time label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the label is known, and leaves it visible so it does not stay hidden after
     * an odd number of ticks.
     */
    private void stopBlinking() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, then releases the receivers and both service bindings.
     */
    @Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Audio524436_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync is cancelled before cacheService is cleared below, since the task reads that
        // field throughout its loop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // cacheService is dropped with the binding; the next onStart binds again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unbinds when connected or a bind is on its way. The pending flag is reset with it so the
        // next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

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

        // The blinking starts again when the service reconnects on the next start.
        stopBlinking();

        // get rid of current player views
        titleView = null;
        // refreshPlayerControls and resetProgress look the seek bar up again.
        seekBar = null;
        // Collapses the refresh animation and drops any stored request to start it.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch, so the controls keep their background; applyThemeColors runs either way,
     * and a title color of -1 makes it use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    /**
     * Left empty, so leaving the app with Home triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the managed dialogs: 2 for track info and 3 for lookup progress. The Activity keeps
     * each dialog and calls onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2: { // track info
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel clear showingTrackInfo so the dialog is not reopened
                            // after recreation.
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // getting track info
                // An indeterminate spinner shows while the info is looked up.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress stops the lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one. A cancelled task never calls its result
                // callback.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the saved texts or, for the progress dialog, starts the
     * lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while it is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string.
                    String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(titleText);
                }

                // artist line
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section of heading, divider line and text is shown only when its text is
                // non-empty and set to GONE otherwise; artist, album, year, shoutcast and
                // description follow the same pattern.
                boolean hasInfo = (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0);
                if (hasInfo) {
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

                // album line
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasInfo = (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0);
                if (hasInfo) {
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

                // year line
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasInfo = (trackInfoYear != null &&
                        trackInfoYear.length() > 0);
                if (hasInfo) {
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

                // shoutcast line
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasInfo = (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0);
                if (hasInfo) {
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

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasInfo = (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0);
                if (hasInfo) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting lets the scroll happen after the dialog is laid out; the
                            // scroll is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            // Starts the lookup for dialog 3. Live streams are queried remotely, assets through
            // their file descriptor, and other items by path. The item stays in trackInfoItem so it
            // is saved as "GettingTrackInfo" while the lookup runs.
            String itemPath = null;
            // A local copy is kept because showTrackInfo clears the field before the listeners are
            // done with the item.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    itemPath = trackInfoItem.uri;

                    // A URL already recorded in lastBadHtml gets an empty result at once instead
                    // of another remote query.
                    if (hasNewHtml(itemPath)) {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(new Audio524436_TrackInfoResultListener(this, trackInfoItem));
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(itemPath);
                    } else {
                        // we have tried it already
                        showTrackInfo(trackInfoItem, TrackInfo.empty());
                    }
                } else {
                    // Assets and local files share one result listener.
                    final TrackInfoListener callback = new Audio524436_TrackInfoLoadedListener(this, trackInfoItem);

                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackInfoItem.uri;
                            // The playlist folder prefixes asset paths. Example: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the uri as it is.
                            String appFolder = playlist.folder;
                            if (appFolder != null &&
                                    !"".equals(appFolder)) {
                                assetPath = appFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            assetTask.execute(descriptor);
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the pending lookup is cleared and a
                            // runnable for this item is posted to the handler instead of starting
                            // a task.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio524436_ShowTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Other items are looked up by their uri.
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTrackInfoTask;
                        localTrackInfoTask.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // nothing to look up, close the progress dialog
                if (handler != null) {
                    // Removal is posted so it runs after the dialog finishes preparing.
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

}
