/*
 * Owns one MediaPlayer and plays the current track of the held Playlist. onStartCommand turns
 * action intents into play, pause, stop, next and previous. startTrack picks the data source and
 * prepares the player asynchronously, and onPrepared, onCompletion and onError decide what
 * follows. Every change of state goes through setState, which copies it into the playlist,
 * broadcasts it and rebuilds the notification. The static runningService lets the playlist
 * managers hand over playlists from worker threads; the hand-over is posted to the main-thread
 * handler. A PLAY for a playlist the service does not hold waits in pendingPlaylistId until
 * onPlaylistLoaded delivers that playlist.
 */
package com.PriraRex.MRSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer: assets through their file descriptor
 * under the playlist folder, downloaded tracks from their cached file, other remote and live
 * tracks by URL. The screens bind to it through LocalBinder and send it the actions of
 * get*Action() with startService. Every change of state, track, position or now-playing text goes
 * out as a local broadcast, and a media notification with previous, play or pause, next and stop
 * shows while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The screens switch on these names, which travel as the STATE extra of STATE_CHANGED.
     */
    public enum State {
        Playing, Paused, Stopped, Preparing
    }

    /**
     * The actions are private; screens get them through the get*Action methods, and the
     * notification buttons use them through actionIntent.
     */
    private static final String ACTION_PLAY = "com.PriraRex.MRSong.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.PriraRex.MRSong.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.PriraRex.MRSong.audio.action.STOP";
    private static final String ACTION_NEXT = "com.PriraRex.MRSong.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.PriraRex.MRSong.audio.action.PREVIOUS";

    /**
     * PLAYER_TYPE comes in with PLAY and goes back out in every STATE_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = "com.PriraRex.MRSong.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.PriraRex.MRSong.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.PriraRex.MRSong.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.PriraRex.MRSong.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.PriraRex.MRSong.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.PriraRex.MRSong.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.PriraRex.MRSong.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.PriraRex.MRSong.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.PriraRex.MRSong.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.PriraRex.MRSong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.PriraRex.MRSong.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.PriraRex.MRSong.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.PriraRex.MRSong.broadcast.ERROR";

    /**
     * Every notification uses this channel; onCreate creates it on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * A remote or live track that fails is prepared again this many times before the error is
     * reported.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The service while it exists, for the static hooks the playlist managers call.
     */
    private static volatile AudioService runningService;

    /**
     * Retries made for the current track after an error. The screens reset it before they ask
     * for a track; moving to another track resets it too.
     */
    public int retryCount;

    /**
     * Bound to the main looper, so work posted by the static hooks runs on the same thread as
     * onStartCommand and the service lifecycle calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * One id per service instance, reused for every update, so each update replaces the
     * notification instead of adding one.
     */
    private int notificationId;

    /**
     * Null when no track is loaded; releasePlayer clears it, and each startTrack builds a new one.
     */
    private MediaPlayer player;

    /**
     * The download cache, bound while this service lives. A downloaded track plays from its file.
     */
    private AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof LocalBinder) {
                // Any other binder leaves cache null, and startTrack then plays non-asset tracks
                // from their URL.
                cache = (AudioCacheApi) ((LocalBinder<?>) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, startTrack checks for null and falls back to streaming.
            cache = null;
        }
    };

    /**
     * True from onPrepared until the player is released; position and duration are known only then.
     */
    private boolean prepared;

    /**
     * Never assigned except here and in setState.
     */
    private State state = State.Stopped;

    private Playlist playlist;

    /**
     * The track loaded in the player, kept after a stop.
     */
    private AudioItem currentItem;

    /**
     * A PLAY without the PLAYER_TYPE extra keeps the previous value.
     */
    private int playerType;

    /**
     * True when the loaded track is played from its URL rather than an asset or a cached file.
     */
    private boolean streaming;

    /**
     * When set, a track played again after a stop starts where it was stopped (keptPosition).
     */
    private boolean keepPosition;

    /**
     * In milliseconds. stop sets it from the player, and seekTo sets it while nothing is prepared.
     * It goes back to 0 when a different track starts and when the list runs out. onPrepared uses
     * it only while keepPosition is set.
     */
    private int keptPosition;

    /**
     * A PLAY for a playlist this service does not hold waits here until the playlist manager has
     * loaded that playlist (onPlaylistLoaded).
     */
    private String pendingPlaylistId;

    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static hooks can find this instance as soon as it exists.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = NotificationIds.nextId();
        // BIND_AUTO_CREATE creates the cache service when needed. cache arrives later through
        // cacheConnection, so a track started before that plays from its URL.
        bindService(new Intent("com.PriraRex.MRSong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist from API 26; on older versions NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder for each bind; screens call the public methods through it directly.
        return new LocalBinder<>(this);
    }

    /**
     * START only brings the service up (the screens bind with it). PLAY plays TRACK_INDEX, or the
     * playlist's current track when the extra is missing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and only returns
        // START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without the extra, the held playlist's current index is used. Without a playlist the
            // index is 0, but play then returns at once.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The detour needs both extras and a held playlist that is missing or has another id.
            // Example: PLAY with id "b" while holding "a" and no load intent plays the index in
            // "a".
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // have the playlist manager load that playlist first; onPlaylistLoaded plays it
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the waiting request, so this PLAY does
                    // nothing.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false nothing changes, and the loaded track goes on as it was.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unbinding from the cache comes first, so cache is not used during teardown.
        unbindService(cacheConnection);
        releasePlayer();
        // Drops playlist hand-overs posted but not yet run, so they never touch a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        // Cleared only when the field is still this instance, so a newer instance that has already
        // registered is not cleared.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The next play, next or previous acts on this playlist. The track being played goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // The playlist's playerState is not touched here; setState writes it on the next change.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these getters report OFF and SEQUENTIAL, and the setter below does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode is the playlist's, so the end of the current track already follows it.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the loaded track is played from the network (a remote or live track).
     */
    public boolean isStreaming() {
        // streaming stays true after a stop until the next startTrack, which is why the state is
        // checked as well.
        return state != State.Stopped && streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Position in the track in milliseconds, -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 while no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and tells the screens the new position. Without a prepared track
     * the position is kept for the next play of the same track.
     */
    public void seekTo(int position) {
        // Only a prepared player can seek.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else {
            // onPrepared applies this position only when keepPosition is set and the value is
            // above 0. startTrack zeroes it when a different track loads.
            keptPosition = position;
        }
    }

    /**
     * The loaded track's title with its artist, album and year in parentheses, for example
     * "Song (A, 1999)"; its uri when it has no title; the no-track text when nothing is loaded.
     */
    public String getNowPlayingText() {
        // Read once into a local, so every check below sees the same item.
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        if (item.title == null || item.title.length() == 0) {
            // A null uri gives an empty string rather than null.
            return (item.uri != null) ? item.uri : "";
        }
        StringBuilder details = new StringBuilder();
        // Example: artist "A", album empty and year "1999" give details "A, 1999"; three empty
        // details give the bare title.
        for (String detail : new String[]{item.artist, item.album, item.year}) {
            if (detail != null && detail.length() > 0) {
                // The separator is written only once a detail is already present, so no leading
                // comma appears.
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        return (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
    }

    /**
     * Called by the playlist managers, on their worker threads, with a playlist read from its
     * file. A PLAY waiting for that playlist plays it now. When the service holds the same
     * playlist, the loaded one takes its place with the current track, player state and modes,
     * so the service and the screen that receives it go on with one list.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // runningService is read once, so a concurrent onDestroy cannot null it between the check
        // and the post. The work runs later on the main thread, and nothing happens when no
        // service exists.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the playlist as it was before expanding (id and
     * modes). When the service holds that playlist, it takes the shuffle and repeat modes, the
     * ones the screen asked for; the expanded tracks reach the service through the screen.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // Same pattern as onPlaylistLoaded: the check and the mode copy run on the main thread.
        final AudioService service = runningService;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist current = service.playlist;
                    if (current != null && current.isSamePlaylist(expanded)) {
                        current.shuffleMode = expanded.shuffleMode;
                        current.repeatMode = expanded.repeatMode;
                    }
                }
            });
        }
    }

    private void adoptLoadedPlaylist(Playlist loaded) {
        // A waiting PLAY wins. The loaded list replaces the held one as it is, without copying
        // modes, and the waiting index is played.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
            return;
        }
        // playlist != loaded skips the case where the same instance comes back. Otherwise the held
        // list's state moves onto the new instance.
        if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded)) {
            // The loaded track is located in the new list. When isValidIndex rejects the result,
            // the new list keeps the current index it came with.
            int index = (currentItem != null) ? loaded.indexOf(currentItem) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.repeatMode = playlist.repeatMode;
            // Copying the service's state keeps the new list in step with the player, because
            // setState writes only to the held list.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /**
     * Makes the track at index current and plays it; without a valid index (no current track
     * yet) the first track in play order. The track already loaded is not started again: a
     * paused one resumes, a playing or preparing one goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An index that isValidIndex rejects falls back to next(MANUAL), and if that fails nothing
        // plays.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.next(Playlist.AdvanceType.MANUAL)) {
            return;
        }
        AudioItem item = playlist.getCurrentItem();
        // Uses isSameAs, so the same track in a reloaded list is not restarted. Example: with
        // track 2 loaded, PLAY index 2 resumes it when Paused, does nothing when Playing or
        // Preparing, and starts it afresh after Stopped.
        if (state != State.Stopped && item != null && item.isSameAs(currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Loads a track into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released first, which also sets prepared to false until the new one is
        // ready.
        releasePlayer();
        // Restarting the same track keeps keptPosition and retryCount. onError relies on this to
        // count its retries, and a stopped track relies on it to resume where it was.
        if (!item.isSameAs(currentItem)) {
            keptPosition = 0;
            retryCount = 0;
        }
        currentItem = item;
        // Reset here and set again only on the URL branch.
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder gives the uri alone.
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so closing it here does not
                // stop playback.
                descriptor.close();
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                // Every other non-asset item is played from its uri, whatever its type.
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Preparing is set before prepareAsync, so a pause that arrives before onPrepared turns it
        // into Paused.
        setState(State.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (keepPosition && keptPosition > 0) {
            mp.seekTo(keptPosition);
        }
        // paused while preparing: stays paused until played
        if (state == State.Preparing) {
            // resume sets Preparing again when the player is not yet prepared, so a play after a
            // pause still gets here.
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * At the end of a track the playlist moves on as its shuffle and repeat modes say; at the
     * end of the list without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes when it chooses the next
        // track.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
            // stop has just saved the end position; zeroing it makes the next play start from the
            // beginning rather than at the end.
            keptPosition = 0;
        }
    }

    /**
     * A remote or live track is prepared again up to MAX_RETRIES times; then, and for an asset
     * at once, playback stops and the screens get the error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: a REMOTE track that keeps failing is restarted on errors one to three
        // (retryCount 1, 2, 3), and the fourth error calls fail. An asset fails on its first
        // error.
        if (currentItem != null && !currentItem.isAsset() && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(currentItem);
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before the player is released. currentItem itself stays set after a
        // failure.
        String name = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        setState(State.Stopped);
        // setState(Stopped) leaves the notification alone, so removing it is done here.
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (state == State.Playing) {
            // In Playing a prepared player exists, so pause is called on it.
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // No player call is made while preparing; onPrepared then sees Paused and does not
            // start.
            setState(State.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            // Not prepared yet: going back to Preparing makes onPrepared start playback once the
            // player is ready.
            setState(State.Preparing);
        }
    }

    private void stop() {
        if (prepared) {
            // The position is saved before the release, for a later play of the same track with
            // keepPosition set.
            keptPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        // Ends the started state; the service is destroyed only once no screen is still bound to
        // it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The held playlist mirrors the player state, so a screen reading the playlist sees
            // the same state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // The notification is rebuilt on every change of state.
        updateNotification();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Playing and preparing keep the service in the foreground with the notification; paused,
     * the notification stays but can be swiped away; stopped, it goes.
     */
    private void updateNotification() {
        // For Stopped the notification is removed by stop and fail, which call
        // stopForeground(true).
        if (state == State.Stopped) {
            return;
        }
        // Preparing counts as playing: the button shows pause, the notification is ongoing and the
        // service stays in the foreground.
        boolean playing = (state != State.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setContentText((playlist != null && playlist.title != null) ? playlist.title : "")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(R.drawable.ic_skip_previous, getString(R.string.previous), actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        getString(playing ? R.string.pause : R.string.play), actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(R.drawable.ic_skip_next, getString(R.string.next), actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(ACTION_STOP));
        // the notification opens the screen the playlist belongs to
        Intent screenIntent = (playlist != null && playlist.ownerClassName != null)
                ? new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (screenIntent != null) {
            // The content PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so it is
            // replaced on each update and can point at another screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, pendingIntentFlags()));
        }
        Notification notification = builder.build();
        if (playing) {
            // Calling startForeground again with the same id also refreshes the notification
            // already shown.
            startForeground(notificationId, notification);
        } else {
            // stopForeground(false) leaves the notification in place; notify then replaces it with
            // the version that is not ongoing.
            stopForeground(false);
            notificationManager.notify(notificationId, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        // All action intents share request code 0 but have different actions, so each button gets
        // its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_IMMUTABLE exists from API 23; newer Android versions require a PendingIntent to
        // state its mutability.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
