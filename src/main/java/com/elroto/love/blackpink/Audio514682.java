/*
 * Shows one playlist in a scrolling list and drives playback through a bound player service, while
 * a bound cache service tracks downloaded and cached copies of the tracks. onCreate either builds
 * the playlist from resource arrays or asks a playlist manager service to load or expand it, and
 * the result comes back as a local broadcast. onStart binds both services and registers three
 * receivers; onStop unregisters them, so the receivers only see broadcasts between those calls.
 * The fields playlist, audioService and cacheService are shared by every callback and can each be
 * null at any time, so nearly every method checks them. Two chains of calls span several
 * callbacks: the permission chain that ends in setting a system sound, and the track info chain
 * that fetches metadata behind a progress dialog.
 */
package com.elroto.love.blackpink;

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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Activity that can browse a playlist and play items on the playlist.
 * <p/>
 * The user interface includes controls for play, pause, prev, next, shuffle, and repeat.
 * A SeekBar shows the playback position and the current and total track time.
 * A RecyclerView shows the items in the playlist and the current track.
 */
public class Audio514682 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key stores one
     * field, and the key text does not always match the field name.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * This key holds the pending AudioItem as a Parcelable. It is only written while a fetch is
     * pending, so a non-null value on restore means the progress dialog was up when the state was
     * saved.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * The scroll offset is only written while the info dialog is showing and its view exists. On
     * restore the int defaults to 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This key stores refreshPending rather than a value with its own name. The next key stores
     * refreshNeeded.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Request code for startActivityForResult when the system write-settings screen is opened.
     * onActivityResult matches on it. It is kept apart from the SET_* codes, which go to
     * requestPermissions and come back in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Static, so one helper serves every instance of the activity. In this class it is only used
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Together with pendingTrackIndex, this carries the chosen system sound action and the track
     * across the rationale dialog, the settings screen and the permission callback, which all run
     * later. A value of -1 means nothing is pending, and every outcome resets both fields to -1.
     */
    private int pendingRequestCode = -1; // request code for permission required to set ringtone, alarm, or notification sound
    private int pendingTrackIndex = -1; // track index for set ringtone, alarm, or notification sound

    /**
     * True when the playlist comes through the playlist manager instead of the local resource
     * arrays. onRestart and onStop only talk to the manager when this is set.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is waiting, the first track is played once the service and
     * playlist are both available. Both consumers clear it after use.
     */
    private boolean autoPlayPending;

    /** Set when a non-configuration instance is retained. */
    private boolean leftActivity;

    /** List that displays the track list. */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaylistState can read the first fully visible row and
     * refreshPlaylistView can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Index of this class within the activity class-name array, found in onCreate. It stays -1
     * when no entry matches. Share falls back to the title at this index.
     */
    int activityIndex = -1;
    /**
     * Captured in onCreateOptionsMenu only when refreshNeeded is set, otherwise null. While it is
     * null, showRefreshItem records the request in refreshPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean refreshNeeded;

    /** Current playlist. */
    private Playlist playlist;

    // state for track info display
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog, filled by fillTrackInfo and saved in the instance state.
     * After recreation, onPrepareDialog can redraw the dialog from these fields without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. showTrackInfo resets it to 0 for a
     * fresh dialog. onSaveInstanceState captures it, and onPrepareDialog reapplies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is non-null only while the progress dialog is
     * meant to be up; showTrackInfo, cancelling the dialog and onDestroy clear it.
     */
    AudioItem pendingItem;
    /** Task that fetches the metadata shown in the track info dialog. */
    TrackTask metadataTask;
    /**
     * Volatile so that a write on one thread is seen by reads on another. For a live stream,
     * isNewTrack compares the item's URI with this value to choose between a network fetch and
     * showing empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // player and cache state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStatusReporter pendingLoad;
    /** Updated when the player service binds. */
    private AudioService audioService;
    /** Updated when the cache service binds. */
    private AudioCacheService cacheService;
    /**
     * True from the cache connection callback until disconnection or onStop. onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;

    // controls
    /** Shows the state of playback and lets the user move the playback position. */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters below. titleView and seekBar are set to null
     * in onStop, so the next call looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    /**
     * Exactly one of these two buttons is visible at a time; updatePlayPauseButtons swaps them.
     */
    private ImageButton pauseButton;

    // toast
    private Toast toast = null;

    // colors
    /** Background color of the music controls, taken from the toolbar swatch. */
    private int accentColor;
    /** Tint for the player controls and time texts. */
    private int accentColorValue = 0xDFFFFFFF;
    /** Tint for the shuffle and repeat indicators. */
    private int secondaryColor = 0xDFFFFFFF;

    // service helpers
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the player, before the connection arrives. onStart
     * will not bind twice during one start, and onStop unbinds only when it is set.
     */
    private boolean bindRequested = false;

    // receivers
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate both the context menu entries and their handlers. They start true and are
     * not assigned anywhere else in this class.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /** Toggled on each blink of the current time. */
    private boolean blinkVisible = false;

    /**
     * A Handler built with no arguments attaches to the looper of the constructing thread, here
     * the main thread. Runnables posted to it therefore touch views safely.
     */
    private final Handler uiHandler = new Handler();

    /**
     * One of Surface.ROTATION_* constants, or -1 if unknown.
     */
    private int displayRotation = -1;

    /** Track to play once the player service is bound, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Created each time the cache service connects and cancelled in onStop. Its owner field points
     * back to this activity.
     */
    private Audio514682.CacheSyncTask loadTask;

    /**
     * Connection to the player service. Each connect reconciles the activity's playlist with the
     * service's and runs any auto-play that is waiting.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference may yield null. That is
            // why audioService is checked before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // show the service's state right away.
            updatePlayerUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // A non-empty service playlist that matches this one is adopted, so activity, adapter
            // and service share one instance with one current index and shuffle order. An empty or
            // missing service playlist is replaced by ours. A non-empty service playlist that does
            // not match is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist alternate = audioService.getPlaylist();
                if (alternate != null && alternate.size() != 0) {
                    if (playlist.matches(alternate)) {
                        playlist = alternate;
                        // When a playlist is handed over or adopted, the service's start position
                        // is reset to 0 and its auto-start flag is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(alternate);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A track from the launch intent wins over autoPlayPending. Both are cleared after
                // use, so each request plays at most once. This whole block needs a playlist; if
                // it has not loaded yet, refreshPlaylistView performs the auto-play later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the modes stored in preferences, not the service's own modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It points the service at this activity's cache file, merges
     * an older per-activity file and starts a sync of cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switch the cache service to this activity's cache file, saving the previous one first
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If the service already holds a map under a different file name, that map is
                // registered and saved under its old name before switching, so its entries are not
                // lost. A service with a map but no file name switches with the second argument
                // true. A service without a map switches with it false.
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // merge an old per-activity cache file into the current one and delete it
            String oldCacheFilename = "Audio514682_cache.dat";
            // findMap returning null means the old file is not loaded in memory. AudioCacheLoader
            // is then asked to merge its entries into the current cache and delete the file. This
            // check runs on every connect.
            if (oldCacheFilename.length() > 0
                    && AudioCacheService.findMap(oldCacheFilename) == null
                    && !oldCacheFilename.equals(cacheService.currentFilename)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.elroto.love.blackpink.extra.FILENAME", oldCacheFilename);
                loadIntent.putExtra("com.elroto.love.blackpink.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }

            // A fresh task is started on every connect. owner must be set before execute, because
            // doInBackground reads the playlist and both services through it.
            loadTask = new CacheSyncTask();
            loadTask.owner = Audio514682.this;
            loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Blinker
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible. With blinkVisible
        // false, the view is hidden and the flag turns true, so the next run shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reschedules itself 1000 ms later through
     * the seek bar only while the service reports playing. It stops by itself once playback stops
     * or the seek bar is gone. A position of -1 is written to the bar as is and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    /**
     * @return Array of activity class names, relative to the package.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Entries are class names relative to the package. onCreate prefixes each with the package
        // name and a dot before comparing it with this class's name.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514682_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates the screen layout, which must hold the recycler view and the ViewStub for the
        // music controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and chooses the playlist source. A local playlist is built at once; an
     * expandable one is requested from the manager service and arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart and onStop register and unregister the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio514682_activity_title);

        // The controls layout lives in a ViewStub and is inflated here. If inflation yields no
        // view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let these lookups be skipped when a field was already filled. Buttons
        // missing from the layout simply get no listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is not null-checked, so the layout must contain
        // it. setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // For example, if getPackageName() returns "a.b" and an entry reads "Audio514682", that
        // entry matches only when this class's full name is "a.b.Audio514682". The loop stops at
        // the first match.
        if (activityIndex == -1) {
            // find the index by matching with activity list class names
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String target = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, nActivities = activities.length; i < nActivities; i++) {
                if (target.equals(prefix + activities[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Set when a metadata fetch was pending at save time. Together with showingTrackInfo, it
        // makes the saved playlist load with a maximum age of 0.
        boolean gettingTrackInfo = false;

        // Restores the dialog texts, the refresh flags and the status text. On a fresh start every
        // field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, so the controls are not blank while the services
            // reconnect.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // A screen made anew, as after a rotation, keeps to what plays instead of the launch track.
        Intent intent = getIntent();
        // The extra defaults to -1, meaning no track to auto-play.
        if (intent != null && savedInstanceState == null) {
            // we may get called from a notification
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create. Only the connection callback and refreshPlaylistView read it.
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is made; the receiver
        // handles the broadcast when it arrives. Only a fresh create recomputes expandability
        // here, while a recreated screen keeps its restored flags.
        if (Audio514682_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment sets both playlistExpandable and refreshNeeded to the
                // same value.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this);
            }
            if (Audio514682_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // With the manager idle, expandability is decided afresh. An expandable playlist is
            // loaded from its saved file, and anything else is built locally.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // a saved playlist up to one day old is used, unless the track info dialog is involved
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                // local playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The local playlist is built synchronously from four resource string arrays. It
                // has the same path and owner class as the stub that expandPlaylist builds.
                expander.path = "Audio514682/playlist_953844_245788_514682";
                expander.source = Playlist.PlaylistExpander.Source.LOCAL;

                // local playlist: arrays of file names, titles, descriptions, and type markers
                Resources resources = getResources();

                expander.setTracks(resources.getStringArray(R.array.Audio514682_track_files),
                           resources.getStringArray(R.array.Audio514682_track_titles),
                           resources.getStringArray(R.array.Audio514682_track_descriptions),
                           resources.getStringArray(R.array.Audio514682_track_types));

                // Shuffle and repeat come from the shared audio preferences, so the user's last
                // choice applies to the new playlist.
                expander.trigger = Playlist.Trigger.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                this.playlist = expander.build();

                // The adapter is installed right away. No broadcast is involved for a local
                // playlist.
                refreshPlaylistView();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The rotation is read once here and never refreshed.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme
        applyColors(-1);
    }

    /**
     * From onCreate, derives accent and secondary colors from the toolbar theme.
     * From onToolbarSwatchReady, applies the toolbar text color.
     */
    private void applyColors(int toolbarTextColor) {

        // Passing -1 derives the accent from the toolbar theme's primary color; any other value is
        // used as is. Since -1 is 0xFFFFFFFF, an opaque white passed in also takes the theme path.
        // The accent must be set before the secondary color, because getSecondaryTextColor takes
        // it as input.
        if (toolbarTextColor == -1) {
            int themeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColorValue = ThemeHelper.getTextColorFor(ThemeHelper.getPrimaryColor(this, themeId));
            }
        } else {
            accentColorValue = toolbarTextColor;
        }
        // The secondary color equals the accent unless a toolbar theme is found, in which case it
        // is derived from the theme's primary color.
        secondaryColor = accentColorValue;

        int themeId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int color = ThemeHelper.getPrimaryColor(this, themeId);
            secondaryColor = ThemeHelper.getSecondaryTextColor(color, accentColorValue);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView view;
        view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColorValue);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColorValue);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary color. updateShuffleIcon and updateRepeatIcon
        // later switch an active mode to the accent.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(accentColorValue);
        }
    }

    /**
     * @param swatchColor      Background color for the music controls, or -1 for none.
     * @param toolbarTextColor Text color used for the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {

        // A swatch of -1 leaves the controls' background unchanged, but the text color is still
        // applied below.
        if (swatchColor != -1) {
            accentColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }

        applyColors(toolbarTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound only once per start cycle; bindRequested covers the time before the
        // connection arrives. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.elroto.love.blackpink.audio.action.START", null, this, AudioService.class);
                int whichPlayer = 0;
                intent.putExtra("com.elroto.love.blackpink.extra.PLAYER_TYPE", whichPlayer);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start while no connection is live.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elroto.love.blackpink.broadcast.STATE_CHANGED");
            filter.addAction("com.elroto.love.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elroto.love.blackpink.broadcast.POSITION_CHANGED");
            filter.addAction("com.elroto.love.blackpink.broadcast.TRACK_CHANGED");
            filter.addAction("com.elroto.love.blackpink.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elroto.love.blackpink.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elroto.love.blackpink.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // audioService is not cleared in onStop, so after a restart the UI can show the old
        // service's state until the connection callback runs again.
        updatePlayerUi();
    }

    /**
     * Reloads or re-expands an expandable playlist depending on the playlist manager status.
     */
    @Override
    protected void onRestart() {
        // Runs only for manager-backed playlists. EXPANDED triggers a fresh expansion, SAVED loads
        // the saved copy if it is at most a day old, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio514682_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current track, so refreshPlaylistView can
        // scroll back after a return.
        savePlaylistState();

        leftActivity = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved on every stop, except while the manager reports saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio514682_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes isCancelled() true. The task's loops check it per item, and
        // onPostExecute also checks it before redrawing.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A binding is released even when it has not connected yet or has disconnected.
        if (bindRequested) {
            // serviceBound and bindRequested are both reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service on every start, connected or not.
        unbindService(cacheConnection);
        // Resetting this flag makes onStart bind the cache service again.
        cacheBound = false;

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next updatePlayerUi and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and clears refreshPending, so no stale progress state
        // survives a stop.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {

        // Cancelling stops a fetch that would otherwise call showTrackInfo on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // This is the only place the player reference is cleared.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained, which happens around a
        // configuration change.
        leftActivity = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is only saved while non-null, so getParcelable returns null on restore when no
        // fetch was pending.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view, and only while the info dialog is
        // showing.
        if (showingTrackInfo &&
                trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These flags let onCreate skip recomputing expandability and replay the refresh progress
        // after recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the resource arrays and then save it under
        // the JSON file name. The result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio514682_PlaylistManager.class);

        // This stub sets no tracks, unlike the local build in onCreate. It only carries path,
        // modes and owner, and is handed to the manager through a static setter rather than the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio514682/playlist_953844_245788_514682";
        expander.trigger = Playlist.Trigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist currentPlaylist = expander.build();
        Audio514682_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514682_track_files);
        intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514682_track_titles);
        intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514682_track_descriptions);
        intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514682_track_types);
        intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", "Audio514682_playlist.json");
        intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress on the refresh item, or defers that until the menu exists.
        showRefreshItem();
    }

    /**
     * Creates and sets the RecyclerView adapter or updates the adapter's playlist.
     * Scrolls to last index.
     */
    private void refreshPlaylistView() {

        // Installs or updates the adapter, restores the scroll position saved in onPause and runs
        // any waiting auto-play. Nothing happens before the recycler view exists.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both item-click and
        // context-menu listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter browserAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (browserAdapter != null) {
                browserAdapter.setPlaylist(playlist);
            }
        }

        // The index comes from savePlaylistState and defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Unlike the connection callback, this auto-play does not interrupt playback. It only
        // plays when the service is stopped, or paused on a different playlist. For example, a
        // service paused on this same playlist is left alone, but autoPlayTrack is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean onTop = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onTop)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean onTop = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onTop)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, whether or not a track was
            // started.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Sets the activity playlist's current index, then reads the item from the adapter's playlist,
     * which is normally the same instance. Without a connected service, only the index changes.
     * The play request goes out as a started-service intent carrying the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elroto.love.blackpink.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing titleView makes the next updatePlayerUi take the title from the
                // service.
                titleView = null;

                // If the connection dropped, the play intent itself is used to bind again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. Any activity that opens the same
     * name shares them.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.elroto.love.blackpink.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the stored preferences, in that
     * order. commit() writes synchronously. The menu passes null text, so no toast appears for it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reshuffles the activity playlist, then gives the service's playlist the same shuffle order
     * when sizes agree. For example, with 10 shuffled entries and 10 service items, the order is
     * copied; with 12 service items, the service shuffles on its own. A null or empty item list on
     * the service side also takes the copy.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist alternate = null;
        if (audioService != null) {
            alternate = audioService.getPlaylist();
        }
        if (alternate != null) {
            alternate.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse this activity's shuffle order when it fits the service's playlist
                boolean sync = false;
                if (playlist != null) {
                    Playlist thisList = playlist;
                    if (thisList != null &&
                            thisList.shuffleOrder != null &&
                            (alternate.items == null ||
                                    alternate.items.size() == 0 ||
                                    thisList.shuffleOrder.size() == alternate.items.size())) {
                        // A new list is made, so later changes to one order do not change the
                        // other.
                        alternate.shuffleOrder = new ArrayList<>(thisList.shuffleOrder);
                        sync = true;
                    }
                }
                if (!sync) {
                    alternate.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name decides the mode, with OFF as the default. Enum.valueOf throws
     * IllegalArgumentException when the stored name is not a constant. The fallback chain below
     * applies only when nothing was read from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, as with an empty list.
     * It also saves the playlist's player state and current index. Nothing is saved without a
     * layout manager.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Sets up the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar with its icon, unless shareActionShown is off.
        // Refresh is kept only for expandable playlists, and progress requested before now is
        // shown here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Unknown repeat modes fall back to checking the "off" entry.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The shuffle cases leave handled false, so the item also reaches super and its result is
        // returned. Repeat cases count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // -1 means the playlist has no current track, and a long toast says so instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                // With a prepared service, the text is the listening-to string for the now-playing
                // title, unless that title is empty or the no-track text. For URL items, the URI
                // is appended after a space. Otherwise the playlist's current item is described.
                // If the text is still empty, the activity title at activityIndex is used.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the expanded list can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a connected service, a playlist, and a service playlist that matches it.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Fills the context menu for a playlist item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry uses the action as its group ID and the track position as its item ID;
        // onContextItemSelected reads both back. An invalid position yields an empty menu.
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(Audio514682.TRACK_INFO_ACTION, position, 0, R.string.audio_context_menu_track_info);
            // The cache and player entries are offered where their handlers act.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
            // The track counts as current only when the service plays this playlist and the
            // position is its current index.
            boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Download entries are offered only for remote, non-live items.
            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheService != null && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING)) {
                menu.add(CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // The cached and plain play entries differ only in label; both end in playTrack.
            menu.add(cacheItem.cached ? CONTEXT_PLAY_CACHED : CONTEXT_PLAY, position, 0,
                    cacheItem.cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
            if (current) {
                menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart needs the player, plus either the current track or a bound cache service to
            // reset its stored position.
            if (audioService != null && (current || cacheService != null)) {
                menu.add(CONTEXT_RESTART, position, 0, R.string.audio_context_menu_restart);
            }
            if (cacheItem.cached) {
                menu.add(CONTEXT_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
            }
        } else {
            // Without an item, the menu gets a generic header, but the system sound and share
            // entries are still added for the position.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasPhoneRadio, which counts a missing TelephonyManager as
        // having a radio.
        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(Audio514682.RINGTONE_ACTION, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(Audio514682.NOTIFICATION_SOUND_ACTION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(Audio514682.ALARM_SOUND_ACTION, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(Audio514682.SHARE_ACTION, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Menu group IDs for the context menu. RINGTONE_ACTION through ALARM_SOUND_ACTION share values
     * with the SET_* permission codes, but the two live in separate namespaces.
     */
    private static final int RINGTONE_ACTION = 1;
    private static final int NOTIFICATION_SOUND_ACTION = 2;
    private static final int ALARM_SOUND_ACTION = 3;
    private static final int SHARE_ACTION = 4;
    private static final int TRACK_INFO_ACTION = 6;

    /**
     * Group IDs for cache and player entries, kept apart from the system sound group IDs above.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_CACHED = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_CACHED = 19;

    /**
     * Handles the playlist item context menu.
     *
     * @param item Menu item that is selected.
     * @return True if action was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID carries the track position, and -1 goes to super. Groups not listed here
        // also go to super; every listed group returns true even when its checks end up doing
        // nothing.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int action = item.getGroupId();
        switch (action) {
            case RINGTONE_ACTION:
                if (ringtoneAllowed) {
                    // The chain starts with write-settings, which canWriteSettings reports as
                    // granted before Android 6. Then it moves to the storage permission, and only
                    // then sets the sound.
                    if (canWriteSettings()) {
                        requestSaveStoragePermission(SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION_SOUND_ACTION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSaveStoragePermission(SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case ALARM_SOUND_ACTION:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSaveStoragePermission(SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, position);
                    }
                }
                break;
            case SHARE_ACTION:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case TRACK_INFO_ACTION:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing the progress dialog runs onPrepareDialog, which starts the
                        // metadata fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(Audio514682.GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents whose
                        // intents compare equal are told apart by request code, so a later request
                        // cannot overwrite an earlier one.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        // The play intent is not sent now. It is wrapped in a PendingIntent that
                        // the cache service fires once the download finishes. It carries the
                        // track, the playlist ID and manager prefix, and a second PendingIntent
                        // that reloads the playlist JSON.
                        Intent intent = new Intent("com.elroto.love.blackpink.audio.action.PLAY", null, this, AudioService.class);
                        int whichPlayer = 0;
                        intent.putExtra("com.elroto.love.blackpink.extra.TRACK_INDEX", position);
                        intent.putExtra("com.elroto.love.blackpink.extra.PLAYER_TYPE", whichPlayer);
                        intent.putExtra("com.elroto.love.blackpink.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.elroto.love.blackpink.extra.PLAYLIST_MANAGER_PREFIX", Audio514682_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.elroto.love.blackpink.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio514682_PlaylistManager.createLoadIntent(this, "Audio514682_playlist.json");
                        // The service receives a PendingIntent that loads this playlist's JSON
                        // file. Android 12 and later refuse a PendingIntent without a mutability
                        // flag, which exists from Android 6.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        intent.putExtra("com.elroto.love.blackpink.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, flags));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, flags);
                        if (autoPlayIntent != null) {

                            // With a bound cache service the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.elroto.love.blackpink.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elroto.love.blackpink.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elroto.love.blackpink.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.elroto.love.blackpink.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The same download without autoplay; the unbound path sends AUTOPLAY
                            // false.
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.elroto.love.blackpink.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elroto.love.blackpink.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.elroto.love.blackpink.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancellation needs the bound cache service and an entry that is QUEUED or
                // DOWNLOADING. The request goes to FileDownloader with a timestamp and the current
                // cache file name.
                if (this.playlist != null &&
                        cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (cacheService.cacheMap != null &&
                                fromUri != null &&
                                fromUri.length() > 0) {
                            CacheItem.Status state = cacheService.cacheMap.getStatus(fromUri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent serviceIntent = new Intent("com.elroto.love.blackpink.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                serviceIntent.putExtra("com.elroto.love.blackpink.extra.FROM_URI", fromUri);
                                serviceIntent.putExtra("com.elroto.love.blackpink.extra.TIMESTAMP", System.currentTimeMillis());
                                serviceIntent.putExtra("com.elroto.love.blackpink.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_PLAY:
                playTrack(position);
                break;
            case CONTEXT_PLAY_CACHED:
                playTrack(position);
                break;
            case CONTEXT_PAUSE:
                // Pause and stop act only on the track the service is playing from this playlist;
                // other positions are ignored.
                if (audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_RESTART:
                // For the current track, playback seeks to 0 and the cached position is reset. For
                // any other track, only the position stored in the cache is set to 0. The list is
                // redrawn only when something changed.
                if (audioService != null &&
                        this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_CACHED:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // A bound service deletes directly; otherwise a DELETE intent starts
                            // the service.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.elroto.love.blackpink.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elroto.love.blackpink.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the request, then takes one of three paths: a rationale dialog whose OK asks for
     * the permission, a direct request, or acting at once when the permission is already granted.
     * Requests end in onRequestPermissionsResult, where the request code selects the sound type.
     */
    private void requestSaveStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested
                // again once the user accepts it.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // The listener runs later, so it reads pendingRequestCode rather than the
                    // parameter. Both hold the same value unless another request replaced it in
                    // between.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio514682.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Permission denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                // Permission denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case SET_RINGTONE: {
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND: {
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND: {
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing
     * without a button reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback received when a permissions request has been completed.
     * Requested permission types:
     *    Set ringtone.
     *    Set notification sound.
     *    Set alarm sound.
     * @param requestCode  The request code passed to ActivityCompat.requestPermissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every path, including codes passed to super, ends by clearing the pending request. A
        // later result therefore cannot act on a stale track.
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system screen where the user allows this app to modify system settings. The
     * answer returns through onActivityResult, which checks again and continues with the storage
     * step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names the package whose setting the screen shows; it is
                        // written out here rather than read from getPackageName().
                        intent.setData(Uri.parse("package:com.elroto.love.blackpink"));
                        startActivityForResult(intent, Audio514682.WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Permission denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // Permission denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Permission denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no runtime check, so writing is assumed allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the pending track info request and shows the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // May be called from a task listener. The pending state is cleared at once, and all dialog
        // work is posted to the UI handler.
        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first. showDialog then runs onPrepareDialog,
                    // which reads the fields that fillTrackInfo has just set.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Audio514682.TRACK_INFO_DIALOG_ID);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Metadata is compared by reference with TrackMetadata.empty(), so only that exact object
     * counts as empty. A non-empty song title goes after the item title and two line separators;
     * for example, "Radio" and "Song" become "Radio", a blank line, then "Song".
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Only a live stream gets the stream section; a file's stays empty, so its row is
            // hidden.
            trackInfoShoutcast = "";
            // The statistics are joined with line separators: online or offline, current and
            // unique listeners, peak, maximum, then bitrate. A non-zero stream status counts as
            // online.
            if (item.type.isLiveStream()) {
                StringBuilder metadataText = new StringBuilder();
                int statusStringId = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                metadataText.append(getString(statusStringId)).append(lineSeparator);
                metadataText.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
                metadataText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator);
                metadataText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
                metadataText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                trackInfoShoutcast = metadataText.toString();
            }
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private boolean isNewTrack(String uri) {
        // False for a null URI. Otherwise true when the URI differs from lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per ID and reused until removeDialog, while onPrepareDialog
     * runs on every show. That is why the views are filled in onPrepareDialog and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case Audio514682.TRACK_INFO_DIALOG_ID:
                // Inflated with no parent and kept in a field, because onPrepareDialog and
                // onSaveInstanceState need its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case Audio514682.GETTING_TRACK_INFO_DIALOG_ID:

                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                // Back-cancel stops the fetch and drops the dialog, but only when a task is
                // running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts fetching the metadata for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // For the info dialog, each optional section shows its heading, divider line and text when
        // its string is non-empty; otherwise all three are GONE. For the progress dialog, the
        // fetch for pendingItem is started.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Audio514682.TRACK_INFO_DIALOG_ID:
                // Skipped when the dialog is shown outside showTrackInfo, or before its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new text has been laid out
                        // and the saved offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case Audio514682.GETTING_TRACK_INFO_DIALOG_ID:
                // Live streams with a new URI use a network task, while a live stream whose URI
                // equals lastBadHtml shows empty metadata at once. Assets use an asset task on a
                // file descriptor, and any other item uses a remote task. Each task reports
                // through a listener that calls showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewTrack(item.uri)) {
                            TrackTask.TrackTaskListener listener = new TrackTask.TrackTaskListener() {
                                @Override
                                public void onTrackInfoReady(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            NetworkMetadataTask task = new NetworkMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        TrackTask.TrackTaskListener listener = new TrackTask.TrackTaskListener() {
                            @Override
                            public void onTrackInfoReady(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;

                            try {
                                String filePath = item.uri;
                                String basePath = playlist.assetFolder;
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                // A null or empty folder leaves the URI as is.
                                if (basePath != null && !"".equals(basePath)) {
                                    filePath = basePath + "/" + filePath;
                                }
                                // openFd throws an IOException for a missing asset, and also for
                                // one stored compressed in the package.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    // A null metadata argument makes fillTrackInfo show only the
                                    // item's own title and description.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // show what the playlist knows about the track
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {

                    // Without a pending item, as after a restore with nothing to fetch, the
                    // progress dialog is removed. The removal is posted so it runs after the
                    // current show call returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen is handled here. If writing is now allowed and both
        // pending values are set, the chain continues to the storage permission; otherwise the
        // request is dropped.
        switch (requestCode) {
            case Audio514682.WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSaveStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneRadio() {
        // Devices without voice calling report PHONE_TYPE_NONE. A missing TelephonyManager counts
        // as having a radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Permission request codes. They are also the values stored in pendingRequestCode.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * Starts SetRingtoneService for the track, or shows why it cannot be used.
     */
    private void setSystemSound(int position, int soundType) {

        // Checks in order: mounted external storage, a playlist, a valid item, a file that is not
        // a live stream, and, for ringtones only, a phone radio. Each failure shows a long toast.
        // On success, SetRingtoneService gets the item, asset folder and sound type, and reports
        // through SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {

                        if (hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elroto.love.blackpink.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.elroto.love.blackpink.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.elroto.love.blackpink.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String ringtoneType = getRingtoneTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Creates message for share.
     *
     * @param item Audio item.
     * @return "Listening to" message with the title, the author, artist and album in parentheses,
     *         and the source for web items.
     */
    private String describeItem(AudioItem item) {

        // For example, title "T" with artist "A" and album "B" gives "T (A, B)", and with no
        // author, artist or album just "T". URL items add a space and the URI. An empty title
        // falls back to the URI. A null item, or one with neither title nor URI, formats an empty
        // string.
        String listeningTo = "";
        if (item != null) {

                String title = item.title;
                if (title != null && title.length() > 0) {
                    String author = item.author;
                    String artist = item.artist;
                    String album = item.album;
                    boolean multipleValues = true;
                    boolean hasAuthor = (author != null && author.length() > 0);
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasAlbum = (album != null && album.length() > 0);
                    if (!hasAuthor && !hasArtist && !hasAlbum) {
                        multipleValues = false;
                    }
                    StringBuilder buffer = new StringBuilder(title);
                    if (multipleValues) {
                        buffer.append(" (");
                        if (hasAuthor) {
                            buffer.append(author);
                            if (hasArtist) {
                                buffer.append(", ").append(artist);
                            }
                            if (hasAlbum) {
                                buffer.append(", ").append(album);
                            }
                        } else if (hasArtist) {
                            buffer.append(artist);
                            if (hasAlbum) {
                                buffer.append(", ").append(album);
                            }
                        } else if (hasAlbum) {
                            buffer.append(album);
                        }
                        buffer.append(')');
                    }
                    if (item.isUrl()) {
                        if (buffer.length() > 0) {
                            buffer.append(' ');
                        }
                        buffer.append(item.uri);
                    }

                    title = buffer.toString();
                    listeningTo = title;
                } else if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                    listeningTo = title;
                }
            }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * IDs for showDialog and removeDialog. The progress dialog is 3 and the info dialog is 2.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Clicks are ignored
     * while the player service is not connected, except for prev and next.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                // Play sends the playlist's current index, which may be -1 when no track is
                // current. Without a playlist it sends 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elroto.love.blackpink.extra.TRACK_INDEX", trackIndex);
                    int whichPlayer = 0;
                    intent.putExtra("com.elroto.love.blackpink.extra.PLAYER_TYPE", whichPlayer);
                    startService(intent);
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the playlist's current index moves and the list is redrawn; nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggles between sequential and shuffle from the stored mode, with a toast saying
                // which is on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded and the pending flag cleared.
     * Without it, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even when no item exists, so a hidden request is not replayed.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The seek bar's maximum is the duration and its progress the position, both in milliseconds.
     * It is only enabled while the service plays this playlist. Otherwise the controls are reset
     * to "0:00" and the no-track title, blinking stops and the list is redrawn.
     */
    private void updatePlayerUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status text exists, or the status is the no-track text. A message or title
                    // set by a broadcast is therefore kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    msec = audioService.getDuration();
                    if (msec != -1) {
                        setTotalTime(TimeFormatter.format(msec));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Dragging updates the time text
                // always, but only seeks when the service is still playing this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                        // no-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                        // no-op
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as a broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.LOAD", null, this, Audio514682_PlaylistManager.class);
        loadIntent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", "Audio514682_playlist.json");
        loadIntent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is passed through the manager's static setter, not the intent. It has to be set
     * before the service is started so the manager saves this instance.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.SAVE", null, this, Audio514682_PlaylistManager.class);
        saveIntent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", "Audio514682_playlist.json");
        Audio514682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service plays this playlist. For
        // example, while another list is playing, the play button shows here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        int visibility = View.VISIBLE;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = View.GONE;
            if (showPause) {
                visibility = View.VISIBLE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with the accent. Every other mode resets the
     * drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track repeat gets its own drawable. All-tracks and one-track end with the accent tint,
     * while OFF and unknown modes use the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Both icons follow the modes stored in preferences.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One Toast is created lazily and reused, so each message updates the same toast. Empty or
     * null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Text last shown as the track title. */
    private String statusText;

    /**
     * The view is looked up only while the field is null, and a missing view is silently skipped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, because other methods decide from
        // it whether to overwrite the title.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the current-time view has been looked up. It leaves the view visible, and
     * blinkVisible keeps its value for the next blink cycle.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops a second start from scheduling a second chain. The first toggle
     * happens after the blinker's interval.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Looks up the seek bar if needed, so it also works after onStop has dropped the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Used by CacheSyncTask to decide whether a cache entry still has its file.
     */
    private boolean cacheFileExists(String fileName) {
        // False without a cache service or for an empty name; the file is looked for in the map's
        // directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.cacheMap.getDirectory(), fileName).exists();
    }

    /**
     * Hands the playlist to the player service, keeping the service's current track selected
     * when the service was playing a different copy of the playlist.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // When the service's playlist is this activity's playlist, or equal field by field, only
        // the player state is copied. When they differ, the new playlist is handed over only if
        // the service's list matches it. Its current index is then aligned with the item the
        // service is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean match = true;
                if (current != serviceList) {
                    // The instanceof test fails only when the activity's playlist is null, which
                    // counts as a mismatch.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(serviceList.name, current.name) ||
                                !ObjectUtils.equal(serviceList.id, current.id) ||
                                !ObjectUtils.equal(serviceList.ownerClassName, current.ownerClassName) ||
                                !ObjectUtils.equal(serviceList.assetFolder, current.assetFolder) ||
                                !ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equal(serviceList.trigger, current.trigger) ||
                                !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equal(serviceList.source, current.source) ||
                                !ObjectUtils.equal(serviceList.items, current.items) ||
                                !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                            match = false;
                        }
                    } else {
                        match = false;
                    }
                }
                if (!match) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // For example, suppose the service is at index 3 playing "b.mp3", and the new
                    // list holds "B.MP3" at 5 while its item at 3 differs. The exact search fails,
                    // and the case-insensitive URI search gives 5.
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is kept only while the new playlist's item at
                    // it is the item the service is playing; otherwise that item is searched for
                    // in the new playlist.
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The exact-equality search runs first, so a URI-only match is used only
                        // when no item is equal.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // fall back to matching the source, ignoring case
                                String uri = currentItem.uri;
                                // Items are compared by URI ignoring case, and the first hit wins.
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied, so the list reflects what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Any action other than RINGTONE_SET, which in this filter means ERROR, shows the service's
     * error message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elroto.love.blackpink.SetRingtoneService.RINGTONE_SET".equals(intent.getAction())) {
                String ringtoneType = getRingtoneTypeName(intent.getIntExtra("com.elroto.love.blackpink.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                Toast.makeText(Audio514682.this, getString(R.string.system_sound_set, ringtoneType), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Audio514682.this, intent.getStringExtra("com.elroto.love.blackpink.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies a loaded or expanded playlist from the manager. The modes stored in preferences
     * override the playlist's own modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // syncUsingService is computed before the playlist is replaced, so it compares the
                // service's list with the old playlist. A service with no playlist counts as in
                // sync.
                boolean syncUsingService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    syncUsingService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist nextPlaylist = Audio514682_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved again here. An expanded one is not, since the
                    // expand request already asked the manager to save afterwards.
                    savePlaylist();

                    if (syncUsingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is expanded. The result returns
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean syncUsingService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    syncUsingService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist nextPlaylist = Audio514682_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (syncUsingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Refresh progress ends whether or not the manager provided a playlist.
                hideRefreshItem();
            } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.ERROR".equals(action)) {
                // only a failed expansion changes the UI
                String status = intent.getStringExtra("com.elroto.love.blackpink.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus code = PlaylistManagerStatus.valueOf(status);
                    // Loading and saving errors leave the UI as it is.
                    switch(code) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Has no behavior.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls. Every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // dispatch the method to handle the intent
            if ("com.elroto.love.blackpink.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.elroto.love.blackpink.extra.STATE");

                // Enum.valueOf throws for a missing or unknown state name: NullPointerException
                // for null and IllegalArgumentException otherwise.
                AudioService.State nextState = AudioService.State.valueOf(state);
                switch (nextState) {
                    // Preparing shows the pause button before playback starts and resets the
                    // progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused starts the current-time blink; playing and stopping end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks its title, unless the title is already the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the playing row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elroto.love.blackpink.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in milliseconds and defaults to 0.
                    int msec = intent.getIntExtra("com.elroto.love.blackpink.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.elroto.love.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.elroto.love.blackpink.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track title. While the service is stopped, a real
                // text is blanked instead, unless the current title is already the no-track text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.elroto.love.blackpink.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.elroto.love.blackpink.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.elroto.love.blackpink.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the track title. A broadcast without a message
                    // changes nothing.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute. doInBackground reads the playlist and both services through it from
         * a background thread.
         */
        Audio514682 owner;

        /**
         * Returns a Boolean that is true when any cache entry changed. Cached entries whose file
         * is gone lose their cached flag. DOWNLOADED entries become cached or READY depending on
         * whether the file exists. With the player connected, queued downloads restart and playing
         * flags follow the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean serviceChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still lets the task check that cached files exist.
                boolean externalStorageIsAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Queued entries are downloaded only when the network is available.
                boolean shouldDownload = NetworkStatus.isAvailable();
                if (owner.audioService != null) {
                    boolean playlistMatchesService = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playlistMatchesService) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, a placeholder item stands in.
                        // playlistMatchesService then keeps every later check false.
                        playingItem = AudioItem.empty();
                    }
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean isSameUri = false;
                            if (playingItem != null && audioItem.uri != null && playingItem.uri != null) {
                                // URIs are normalized and compared ignoring case, so small
                                // differences in form still match the playing item.
                                isSameUri = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            }

                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // a cached entry whose file is gone is no longer cached
                                    if (!(externalStorageIsAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        // The entry stays in the cache map but is no longer marked
                                        // cached.
                                        owner.cacheService.setDownloaded(uri, false);
                                        serviceChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // For example, an entry marked DOWNLOADED whose file exists
                                    // becomes cached; if the file is missing it is reset to READY.
                                    if (externalStorageIsAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    serviceChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Only remote, non-live items are downloaded again.
                                if (shouldDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistMatchesService || !isSameUri)) {
                                    // Entries still marked playing or streaming, but not the
                                    // service's current track, are set to STOPPED.
                                    owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    serviceChanged = true;
                                }
                            }

                            if (playlistMatchesService &&
                                    isSameUri) {
                                // The service's current track takes its live state: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    serviceChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    serviceChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run. Playing flags are left
                    // untouched.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(externalStorageIsAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        serviceChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorageIsAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    serviceChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return serviceChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. The list is redrawn only
            // when something changed and the task was not cancelled.
            boolean refresh = (Boolean) result;
            if (!isCancelled() &&
                    refresh &&
                    owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancel, because every change went straight to the cache service.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
