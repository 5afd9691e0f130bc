/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives a bound AudioService that
 * plays them, with play/pause/seek controls, shuffle and repeat, and per-track actions (track
 * info, share, set as ringtone/notification/alarm sound, cache download). The playlist is either
 * built in onCreate from four parallel string-array resources or, when expandable, requested from
 * Audio437032_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers; onStop releases each one, so every resource taken in onStart is given back in
 * onStop. Service broadcasts then move the seek bar, elapsed time, title and play/pause buttons,
 * but only while the service's playlist matches this activity's. Shuffle and repeat choices live
 * in a named SharedPreferences file and are copied into both this activity's playlist and the
 * service's playlist whenever they change.
 */
package com.prisatec.onepieceringtonesfree;

import android.Manifest;
import android.app.Activity;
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
 * Listens for clicks on the player buttons, taps on playlist rows and context-menu requests from
 * PlaylistAdapter; the adapter is given this activity as both listeners in refreshAdapter.
 */
public class Audio437032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean unusedFlag = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); 
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private SeekBar seekBar;
    /**
     * Starts as STREAM and is replaced in onStart by the value stored through PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set before
     * bindService is called; onStart and playItem check both so a bind still in flight is not
     * started a second time, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Playlist playlist;
    /**
     * True when the track list comes from the playlist manager service (load, expand, save)
     * instead of being built inline in onCreate; kept in the instance-state bundle so a recreated
     * activity takes the same path.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * refreshItem is the menu's refresh entry, captured in onCreateOptionsMenu; refreshSpinning
     * records that the refresh action should be expanded as soon as that entry exists.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean retainingConfig;
    /**
     * The last text given to setTrackTitle, kept even when no title view is found so
     * onSaveInstanceState can store it and updatePlaybackUi can tell whether a custom status (such
     * as an error) is showing.
     */
    private String statusText;
    /**
     * Feature switches: each is checked before the matching context-menu entry or options-menu
     * item is added and again when the entry is selected.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true only for expandable
     * playlists.
     */
    private boolean refreshAvailable;

    /**
     * Set from the cache service's binder in cacheConnection; cacheBound is raised in onStart
     * before the connection arrives and lowered in onStop or on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheTask pendingTask;

    /**
     * Maps one of the three RingtoneManager sound types to its localized name for the error toasts
     * in setAsRingtone. Any other type throws IllegalArgumentException, so callers must pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as every call in this class does.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int textId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            textId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            textId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            textId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Builds the UI, restores saved dialog and status state, reads an autoplay request from a
     * fresh launch, and then gets a playlist by one of three routes: a manager load for expandable
     * playlists, an inline build from resources, or waiting for a manager that is already busy.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken here because onStart registers the local receivers with this manager, and onCreate
        // always runs before onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437032_activity_title);

        // The music controls come from a ViewStub. Setting NO_ID as the inflated id keeps the id
        // that the inflated root has in its own layout instead of giving it one from the stub.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not yet cached; updatePlayControls reuses the same
        // fields to switch which one is visible.
        if (playButton == null) playButton = this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // audio_main must contain R.id.recycler, because the following calls use the view without
        // a null check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Becomes true when the restored state shows track info was being shown or fetched; it
        // then makes the playlist load request below pass a max age of 0.
        boolean gettingTrackInfo = false;

        // classIndex stays -1 until the full class name is found in activity_000_classes, each
        // entry prefixed with the package name and a dot. For package "p" and an entry
        // "Audio437032", "p.Audio437032" would match at that entry's index. If no entry matches it
        // stays -1; the share fallback passes it to ResourceNames.nameOf.
        if (this.classIndex == -1)
        {
            // Get the index of this activity.
            Resources resources = this.getResources();
            String parentClasses[] = resources.getStringArray(R.array.activity_000_classes);
            String intentClassName = this.getClass().getName();
            String currentName = this.getPackageName() + ".";

            int i = 0;
            int index = -1;
            while (i < parentClasses.length)
            {
                if (intentClassName.equals(currentName + parentClasses[i]))
                {
                    index = i;
                    break;
                }
                i++;
            }
            this.classIndex = index;
        }

        // Restores the fields that onSaveInstanceState wrote, so the track info dialog and title
        // text survive a rotation or a process restart.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pendingItem means a track-info fetch was running when the activity went
            // away; onPrepareDialog starts that fetch again when the progress dialog is restored.
            this.pendingItem = savedInstanceState.getParcelable(AUDIO_ITEM_KEY);
            if (this.pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // statusText is applied to the title view at once, so a restored error or status
            // message shows before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            // The refresh spinner flag, refresh availability and expandable flag come back as
            // saved, so the options menu and the later branches see the same state as before the
            // restart.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_ON_READY_KEY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent startingIntent = this.getIntent();
        // After a restart, such as a rotation, the request has been served already.
        if (startingIntent != null && savedInstanceState == null)
        {
            // -1 means no autoplay request. refreshAdapter and onServiceConnected consume a value
            // of 0 or more and then reset it to -1.
            this.autoplayTrack = startingIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // autoplayPending is only ever cleared in this class; the autoplay branches that test it
        // stay dormant unless it is set to true.
        this.autoplayPending = false;

        // If the manager is already loading or expanding for this activity, no new request is
        // sent; the result arrives later through PlaylistManagerReceiver, which sets
        // this.playlist.
        if (!Audio437032_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists ask the manager to load the saved JSON file. A PLAYLIST_LOADED
            // broadcast installs the result, and PLAYLIST_NOT_LOADED falls back to
            // expandPlaylistFiles.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // Saved playlists up to one day old are accepted: 24 * 60 * 60000 = 86,400,000 ms.
                // While track info is shown or being fetched, a max age of 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60000 : 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable path: the playlist is built at once from four resource arrays
                // read in parallel (file names, titles, descriptions, types), with the persisted
                // shuffle order and repeat mode as its starting settings.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                // The same id is used in expandPlaylistFiles, so a playlist built either way
                // carries the same identity.
                playlistBuilder.id = "Audio437032/playlist_862000_731979_437032";
                playlistBuilder.kind = Playlist.PlaylistBuilder.Kind.STANDARD;

                Resources resources = this.getResources();
                String fileNames[] = resources.getStringArray(R.array.Audio437032_track_files);
                String titles[] = resources.getStringArray(R.array.Audio437032_track_titles);
                String descriptions[] = resources.getStringArray(R.array.Audio437032_track_descriptions);
                String types[] = resources.getStringArray(R.array.Audio437032_track_types);
                playlistBuilder.setTracks(fileNames, titles, descriptions, types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.initialOrder = this.getPlaylistMode();
                playlistBuilder.initialRepeatMode = this.getRepeatMode();
                playlistBuilder.ownerClass = this.getClass().getName();
                this.playlist = playlistBuilder.build();

                // Attaches the adapter now that a playlist exists and scrolls to the row saved by
                // savePlaybackState.
                this.refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is read again; after a restart the values
            // restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this);
            }

            // When the manager is expanding, the refresh action is shown; showRefreshAction defers
            // this until the options menu is created.
            if (Audio437032_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Make sure the volume controls control the music stream.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call later.
        LinearLayout adLayout = Audio437032.this.findViewById(R.id.contentAdLayout);
        com.prisatec.onepieceringtonesfree.AdManager.loadInto(this, adLayout);

        // Stores the current screen rotation; it stays -1 if no default display is returned.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyThemeColors to take the active color from the toolbar theme rather than
        // from a palette swatch.
        applyThemeColors(-1);
    }

    /**
     * Sets the colors of the player controls. A color of -1 means take the primary color of the
     * resolved toolbar theme; if that theme resolves to 0, activeColor keeps its current value.
     * inactiveColor starts equal to activeColor and is then tinted from the theme. Play, pause,
     * prev, next, title and both time labels get activeColor; the shuffle and repeat indicators
     * get inactiveColor, which updateShuffleIcon and updateRepeatIcon may override later.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveThemeStyle(Audio437032.this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.themeFor(Audio437032.this, theme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveThemeStyle(Audio437032.this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.tintFor(ThemeUtils.themeFor(Audio437032.this, theme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeColor);
    }
    
    /**
     * Hook that names audio_main as this activity's layout; the lookups in onCreate (recycler,
     * music_controls stub, seek bar, buttons) rely on the ids in that layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio437032_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same array that onCreate searches to find classIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = this.getResources();
        String[] parents = resources.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
     * position goes to playItem.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;
        playItem(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position, and its group id
     * selects the action: 6 for track info, 1 to 3 for ringtone, notification and alarm (the
     * REQUEST_PERMISSION_* codes), and 4 for share. onContextItemSelected reads both ids back.
     * Invalid positions give an empty menu; a null item gets a generic header and no info entry
     * but still the sound and share entries. The ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(REQUEST_PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(REQUEST_PERMISSION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(REQUEST_PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for a track: "title (artist, album, year)" with empty parts left out,
     * then the URL appended after a space when showsUrl() is true, all placed into the
     * listening_to string. With title "Song", no artist, album "LP" and year "1999" the inner text
     * is "Song (LP, 1999)"; with only the year it is "Song (1999)". Without a title the URL alone
     * is used; with neither, or a null item, the empty string is placed into the format.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else
                    if (!hasAlbum)
                    {
                        if (hasYear) details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0) text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Moves the playlist cursor to the row, then asks the service to play it. Playback only starts
     * when the service is connected; otherwise just the index changes. startService is used so
     * playback continues past the binding, and the track index goes in EXTRA_TRACK_INDEX.
     */
    private void playItem(int position)
    {
        if (this.playlist != null) this.playlist.setIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter's own playlist reference; a missing adapter or
        // adapter playlist gives null and skips playback.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoplay(false);

            Intent serviceIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
            this.startService(serviceIntent);

            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service, since that method refreshes the title whenever trackTitleText is null.
            trackTitleText = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI once the service arrives; if bound, the UI is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible, which the layout manager
     * reports as -1) to this activity's own preferences, with the playlist's state name and
     * current index. refreshAdapter reads the row back to restore the scroll position. commit()
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager == null) return;
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;
        SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt(LAST_LIST_INDEX_KEY, position);

                if (this.playlist != null)
                {
                    editor.putString(LAST_PLAYER_STATE_KEY, this.playlist.state.name());
                    editor.putInt(LAST_TRACK_KEY, this.playlist.currentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * autoplayPending asks for track 0 to be played once the service and playlist are both ready;
     * autoplayTrack asks for a given index, -1 meaning none.
     */
    private boolean autoplayPending;
    private int autoplayTrack = -1;
    /**
     * The item whose details are being fetched for the track info dialog; its presence in the
     * saved bundle means a fetch must be restarted.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    private Toast toast;
    /**
     * Compared by isNewHtml with a stream item's URL; when equal, stream metadata is not fetched
     * again. It is restored from and saved to the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing unless it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate finds this class in activity_000_classes.
     */
    int classIndex = -1;
    /**
     * The track info dialog's contents and scroll offset, filled by the metadata listeners and
     * saved in the bundle so the dialog can be rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For expandable playlists, reacts to the manager's stored status when returning from the
     * background: EXPANDED triggers a fresh expansion and SAVED reloads the saved file with the
     * one-day limit. Any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            com.prisatec.onepieceringtonesfree.AdManager.reload();

            PlaylistStatus status = Audio437032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylistFiles();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60000);
            }
        }
    }

    /**
     * Sends a LOAD request for Audio437032_playlist.json to the manager service along with the max
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.LOAD", null, this, Audio437032_PlaylistManager.class);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", "Audio437032_playlist.json");
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. The type
     * and track are stored first because the result may arrive later in onRequestPermissionsResult
     * or a dialog callback. Without storage permission, the system prompt is shown directly the
     * first time, and an explanation dialog comes first when the platform says a rationale should
     * be shown. With the permission granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestPermissionAndSet(final int ringtoneType, final int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is false before the first request and also
            // after the user has chosen not to be asked again; both cases go straight to
            // requestPermissions.
            final boolean isFirst = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (isFirst)
            {
                // The sound type code (1 to 3) doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound was wanted.
                ActivityCompat.requestPermissions(this, new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
                // Returns without clearing the pending type and track, because the permission
                // callback still needs them.
                return;
            }
            else
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType, which matches the
                                // ringtoneType this request began with.
                                ActivityCompat.requestPermissions(Audio437032.this, new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            // The negative button shares this listener, so pressing it ends up
                            // here and drops the pending request.
                            default:
                                pendingPermissionType = REQUEST_PERMISSION_NONE;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionType = REQUEST_PERMISSION_NONE;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
                // The dialog outcome is still pending, so the stored values must survive this
                // return as well.
                return;
            }
        }
        else
        {
            // The save permission is already granted, so proceed with
            // setting the sound.
            switch (ringtoneType)
            {
            case REQUEST_PERMISSION_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionType = REQUEST_PERMISSION_NONE;
        pendingPermissionTrack = -1;
    }

    /**
     * First step when writing system settings is not allowed: explains why, then opens the
     * platform's manage-write-settings screen for this package. onActivityResult with
     * REQUEST_WRITE_SETTINGS checks again and continues with the stored type and track. Declining
     * or cancelling the dialog clears them.
     */
    private void requestWriteSettings(int ringtoneType, int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, the screen where the user allows
                        // this package to change system settings.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.prisatec.onepieceringtonesfree"));
                        Audio437032.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = REQUEST_PERMISSION_NONE;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = REQUEST_PERMISSION_NONE;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * The same click listener handles OK and Cancel, telling them apart by the which argument; the
     * cancel listener covers the dialog being dismissed by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * REQUEST_PERMISSION_NONE (-1) marks no pending request. Codes 1 to 3 serve as the context
     * menu groups, the type codes passed around here, and the permission request codes.
     */
    private static final int REQUEST_PERMISSION_NONE = -1;
    /**
     * Besides the comment above, 1 to 3 match the switch cases in requestPermissionAndSet,
     * onRequestPermissionsResult and onContextItemSelected; changing one value means changing all
     * of them together.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the write-settings screen; it is distinct from 1 to 3 so onActivityResult
     * can recognise it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The sound request waiting on a permission step; REQUEST_PERMISSION_NONE and -1 mean nothing
     * is pending.
     */
    private int pendingPermissionType = REQUEST_PERMISSION_NONE;
    private int pendingPermissionTrack = -1;

    /**
     * Starting control colors, used until applyThemeColors or onToolbarSwatchReady replace them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Flipped on every blink run, so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Last step of setting a sound. The checks run in order: storage mounted, playlist present,
     * valid item, not a live stream, and telephony for the ringtone type only. Each failure shows
     * a long toast and stops. On success the item, the playlist folder and the sound type go to
     * SetRingtoneService, which reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(final int position, final int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means external storage is mounted for both reading and writing;
        // MEDIA_MOUNTED_READ_ONLY fails this check.
        boolean isExternalStorageWritable = Environment.MEDIA_MOUNTED.equals(extStorageState);
        if (!isExternalStorageWritable)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist playlist = Audio437032.this.playlist;
        if (playlist != null)
        {
            final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                if (item.source.isStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed on devices without a phone
                // radio; only the ringtone type is refused there.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.prisatec.onepieceringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.prisatec.onepieceringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.prisatec.onepieceringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(ringtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text even when no title view exists, so the status survives in
     * onSaveInstanceState and the "no track" comparisons elsewhere see it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleText == null) trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setText(text);
    }

    /**
     * The time labels are looked up on first use and cached.
     */
    private void setElapsedTime(String timeText)
    {
        if (this.currentTimeText == null) this.currentTimeText = findViewById(R.id.time_current);
        if (this.currentTimeText != null) this.currentTimeText.setText(timeText);
    }

    private void setTotalTime(String timeText)
    {
        if (this.totalTimeText == null) this.totalTimeText = findViewById(R.id.time_total);
        if (this.totalTimeText != null) this.totalTimeText.setText(timeText);
    }

    /**
     * One Toast is reused, so quick repeated presses of shuffle or repeat replace the message
     * instead of queuing several; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager gets a
     * playlist carrying only identity and settings through the static setCurrentPlaylist, plus the
     * resource ids of the four arrays. With SAVE_AFTER_EXPANDING it writes the result to the JSON
     * file. The PLAYLIST_EXPANDED broadcast then collects it with getCurrentPlaylist and hides the
     * spinner, as does an ERROR_EXPANDING error.
     */
    private void expandPlaylistFiles()
    {
        // Uses the application context so the request does not keep a reference to this activity.
        final Intent intent = new Intent("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio437032_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio437032/playlist_862000_731979_437032";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.initialOrder = this.getPlaylistMode();
        playlistBuilder.initialRepeatMode = this.getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        Audio437032_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437032_track_files);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437032_track_titles);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437032_track_descriptions);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437032_track_types);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", "Audio437032_playlist.json");
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        showRefreshAction();
    }

    /**
     * Puts this.playlist into the list: it creates the adapter the first time (this activity as
     * context and both listeners) and later only swaps its playlist. It then scrolls to the saved
     * row. Autoplay runs only with both the playlist and the service present, and only when the
     * service is loading or is paused on a different playlist. For example, launching with
     * AutoPlayTrack=3 while the service sits paused on another list plays track 3; if the service
     * is already playing, nothing starts, but the request is still cleared.
     */
    void refreshAdapter()
    {
        if (this.recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }

        // The row index comes from getPreferences, the activity-private file that
        // savePlaybackState writes, not from the shared mode file.
        SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt(LAST_LIST_INDEX_KEY, 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(index);
        }

        if (this.playlist != null && this.audioService != null)
        {
            if (autoplayTrack >= 0)
            {
                boolean isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !isCurrentPlaylist))
                    playItem(autoplayTrack);

                autoplayTrack = -1;
            }
            else
            if (!this.autoplayPending)
            {
                // No autoplay request of either kind: nothing more to do.
                return;
            }
            else
            {
                boolean isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !isCurrentPlaylist))
                    playItem(0);
            }

            this.autoplayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices; separate from the
     * activity-private file used for scroll position and last track.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.prisatec.onepieceringtonesfree.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, OFF when nothing is stored. valueOf throws on
     * a name that isn't a RepeatMode constant, so only name() values should ever be written under
     * this key. The fallback chain (playlist, then service default, then OFF) only runs when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            String repeatModeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            // Otherwise, use the default repeat value.
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else
            if (this.audioService != null)
                repeatMode = this.audioService.defaultRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern for shuffle order, with SEQUENTIAL as the stored default and the same valueOf
     * rule.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        Playlist.PlaylistOrder order = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            String orderName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(orderName);
        }
        if (order == null)
        {
            // Otherwise, use the default order.
            if (this.playlist != null)
                order = this.playlist.order;
            else
            if (this.audioService != null)
                order = this.audioService.defaultOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Loads an ad into the same layout used in onCreate once the base activity signals a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = Audio437032.this.findViewById(R.id.contentAdLayout);
        com.prisatec.onepieceringtonesfree.AdManager.loadInto(this, adLayout);
    }

    /**
     * Cancels any running track-info task, with interruption, and drops the pending item and
     * service reference before the activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Back from the write-settings screen: the result code is not used. canWriteSettings is
     * checked again, and only with a real pending request does the flow go on to the storage
     * permission step. A denial drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != REQUEST_PERMISSION_NONE && pendingPermissionTrack != -1)
                    requestPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = REQUEST_PERMISSION_NONE;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Result of the storage permission request. The request code is the sound type from
     * requestPermissionAndSet, and the track comes from pendingPermissionTrack. A denial or an
     * empty result array does nothing except clear the pending values, which happens for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_PERMISSION_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_PERMISSION_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = REQUEST_PERMISSION_NONE;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Undoes everything onStart set up, and saves the expandable playlist unless the manager is
     * already saving or expanding. The seek bar and title views are dropped so progressUpdater
     * stops at its next run and updatePlaybackUi looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio437032_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task reads this activity's fields in the background, so it is cancelled before
        // the services are unbound.
        if (playlistSyncTask != null)
        {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding)
        {
            // Because serviceBinding is set before bindService, a bind still waiting for its
            // connection callback is also released here.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound)
        {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Reconnects to the playback and cache services and registers the local receivers for player,
     * ringtone and playlist-manager broadcasts. BIND_AUTO_CREATE creates a service that isn't
     * running. updatePlaybackUi runs at once, usually before the service is connected, so the
     * controls first show the "no track" state until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            // Binds with the START action and player type 0; actual playback is requested later
            // through startService intents built from the service's own action strings.
            final Intent playIntent = new Intent("com.prisatec.onepieceringtonesfree.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound)
        {
            // The flag is raised before the connection arrives so a second onStart does not bind
            // twice; onStop uses it to decide whether to unbind.
            this.cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            // Each action here matches a branch in AudioServiceReceiver; CATEGORY_DEFAULT is added
            // to every filter in this method.
            IntentFilter filter = new IntentFilter("com.prisatec.onepieceringtonesfree.broadcast.STATE_CHANGED");
            filter.addAction("com.prisatec.onepieceringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisatec.onepieceringtonesfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisatec.onepieceringtonesfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisatec.onepieceringtonesfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prisatec.onepieceringtonesfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisatec.onepieceringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar and buttons in line with whatever the service reports, or resets
        // them when it isn't connected yet.
        updatePlaybackUi();
    }

    /**
     * Called with palette colors for the toolbar: a background other than -1 also colors the music
     * control bar, and the text color becomes the active control color, -1 meaning resolve from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * REPEAT_MODE_KEY and PLAYLIST_MODE_KEY live in the getPrefs file; the LAST_* keys live in the
     * getPreferences file written by savePlaybackState.
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    static final String LAST_PLAYER_STATE_KEY = "playerState";
    static final String LAST_TRACK_KEY = "currentTrack";
    static final String LAST_LIST_INDEX_KEY = "listIndex";

    /**
     * True when the service's playlist matches this activity's playlist, whatever the playback
     * state; this is the gate that keeps one activity from reacting to a service busy with another
     * screen's playlist.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            playing = this.playlist.matches(servicePlaylist);
        }
        return playing;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that no runtime check is made and
     * writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show that a refresh is running.
     */
    void showRefreshAction()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            this.refreshSpinning = false;
        }
        else
        {
            // Wait for onCreateOptionsMenu for this activity to run.
            this.refreshSpinning = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not start the action
     * again.
     */
    private void hideRefreshAction()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Re-reads the seek bar every call. When the service is on this playlist, the bar is enabled
     * and set to the track's duration and position, the title is taken from the service unless a
     * custom status is showing, and the progress poll starts if playing. Otherwise everything is
     * reset to "0:00" with the "no track" title, blinking stops and the list is redrawn. A new
     * seek listener is installed on each call.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && isPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service title replaces the label only when no view is cached, no status
                    // is stored, or the status is still "no track", so an error message set by the
                    // receiver stays visible.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getTitle());

                    int position = this.audioService.getPosition();
                    String positionText;
                    // A position of -1 means the service has none; the bar goes to 0 and the label
                    // to "0:00". The total uses the same -1 rule.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setElapsedTime(positionText);

                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the one-second progress poll; progressUpdater keeps rescheduling
                    // itself while the service reports playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // setProgress calls from the poll and from broadcasts also reach this
                        // callback with fromUser false; only drags by the user seek the service,
                        // and only when the service is on this playlist.
                        if (fromUser && Audio437032.this.audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                // Seek immediately if playing.
                                Audio437032.this.audioService.seekTo(progress);
                            }

                            // The elapsed label follows the finger even when no seek is sent.
                            Audio437032.this.setElapsedTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayControls(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayControls(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once a second while it is playing, mirroring the position into the seek
     * bar and elapsed label. It stops rescheduling once playback stops, and stops at once when the
     * service or the seek bar has been dropped, as onStop does with the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (Audio437032.this.seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1)
            {
                Audio437032.this.seekBar.setProgress(position);
                Audio437032.this.setElapsedTime(TimeFormat.format(position));
            }
            else
            {
                Audio437032.this.seekBar.setProgress(position);
                Audio437032.this.setElapsedTime("0:00");
            }
            if (audioService.isPlaying())
                Audio437032.this.seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Gives the service a freshly loaded playlist without losing its place. When the service's
     * playlist differs from this activity's field by field but still matches the new one, the
     * playing track's index is found in the new list: the service's own index if it still points
     * at the playing item, else the first equal item, else the first case-insensitive URL match.
     * The new playlist then takes the service's state. If the service holds an unrelated playlist,
     * nothing is changed.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.touch();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.order, current.order)
                                || !ObjectUtils.equal(servicePlaylist.kind, current.kind)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.position, current.position)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // The service is busy with a different playlist; leave it alone.
                    if (!servicePlaylist.matches(newPlaylist)) return;

                    int index = servicePlaylist.currentIndex();
                    search:
                    {
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getItem()))
                        {
                            AudioItem playingItem = this.audioService.getItem();
                            if (playingItem != null)
                            {
                                byItem:
                                {
                                    if (newPlaylist.items != null && playingItem != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            // Breaking out of the byItem block skips the reset to
                                            // -1 that follows the loop, so index keeps the match.
                                            if (playingItem.equals(newPlaylist.items.get(index))) break byItem;
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1)
                                {
                                    String url = playingItem.url;
                                    if (newPlaylist.items != null && url != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            // Breaking out of the outer search block skips every
                                            // later reset, so index keeps the URL match.
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) break search;
                                        }
                                        index = -1;
                                    }
                                    else
                                    {
                                        index = -1;
                                    }
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setIndex(index);
                }
                newPlaylist.state = this.audioService.getState();
            }
            // Reached also when the service had no playlist at all; the new playlist is handed
            // over with playback to start from position 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The manager reads the playlist from its static holder, so setCurrentPlaylist must come
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.SAVE", null, this, Audio437032_PlaylistManager.class);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", "Audio437032_playlist.json");
        Audio437032_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Runs when AudioService is bound. It refreshes the controls, starts blinking if this playlist
     * is paused, and reconciles playlists: an empty service gets this activity's playlist without
     * autoplay, and a service already on a matching playlist has its instance adopted here.
     * Pending autoplay requests are then served, and the shuffle and repeat icons are drawn from
     * the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service; if it returns null, the later steps
            // that need the service are skipped.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (Audio437032.this.playlist != null && Audio437032.this.audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(Audio437032.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }
                else
                { 
                    if (Audio437032.this.playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's instance means both sides share one Playlist
                        // object, so cursor moves and shuffle changes made here are seen by the
                        // service.
                        Audio437032.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Audio437032.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoplayTrack >= 0)
                {
                    playItem(autoplayTrack);
                    autoplayTrack = -1;
                    Audio437032.this.autoplayPending = false;
                }
                else
                if (Audio437032.this.autoplayPending)
                {
                    playItem(0);
                    Audio437032.this.autoplayPending = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // The platform calls this only when the service's process dies unexpectedly; unbinding in
        // onStop does not call it, so onStop clears both flags itself.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service is bound. First, "audio_cache.dat" is made the service's current
     * cache file: a different file that is loaded is registered and saved before switching, a
     * loaded cache with no file name switches with true, and no loaded cache switches with false.
     * Second, this activity's own cache file, unless the service records it as not found, is
     * merged into the current cache by AudioCacheLoader. Finally the background sync task
     * reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            AudioCacheService cacheService = Audio437032.this.audioCacheService;
            String filename = "audio_cache.dat";
            if (filename != null && filename.length() > 0)
            {
                if (cacheService.currentCache != null)
                {
                    if (!filename.equals(cacheService.currentFile))
                    {
                        if (cacheService.currentFile != null && cacheService.currentFile.length() > 0)
                        {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchToFile(filename, false);
                        }
                        else
                        {
                            cacheService.switchToFile(filename, true);
                        }
                    }
                }
                else
                {
                    cacheService.switchToFile(filename, false);
                }
            }

            cacheService = Audio437032.this.audioCacheService;
            filename = "Audio437032_cache.dat";
            if (filename != null && filename.length() > 0)
            {
                if (!AudioCacheService.isNotFound(cacheService, filename))
                {
                    if (!filename.equals(cacheService.currentFile))
                    {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.prisatec.onepieceringtonesfree.extra.FILENAME", filename);
                        intent.putExtra("com.prisatec.onepieceringtonesfree.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }

            // The task is kept in a field so onStop can cancel it.
            playlistSyncTask = new PlaylistCacheSyncTask();
            playlistSyncTask.activity = Audio437032.this;
            playlistSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * service. For each playlist item that has a cache entry: a merged entry whose file is gone is
     * unmerged; a DOWNLOADED entry becomes merged if its file exists and is reset to NONE if not;
     * a QUEUED downloadable non-stream item is downloaded when downloading is allowed. With the
     * service connected, stale PLAYING or STREAMING marks are set to STOPPED, and the service's
     * current item is marked as playing, streaming or paused.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio437032 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Files can still be checked on read-only media, so both mounted states count as
                // readable.
                boolean isExternalStorageReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null)
                {
                    boolean activityPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active a placeholder stands in for the service
                    // item, but same is only ever used together with activityPlaylistPlaying, so
                    // it makes no difference then.
                    AudioItem serviceItem = activityPlaylistPlaying ? activity.audioService.getItem() : AudioItem.placeholder();

                    // Cancellation is checked before each item, so onStop's cancel ends the walk
                    // between items.
                    for (int i = 0, n = activity.playlist.size(); i < n && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            // same is true only when both URLs are present and equal, ignoring
                            // case, after normalizeUrl; a missing URL on either side makes it
                            // false.
                            boolean same = serviceItem != null && item.url != null && serviceItem.url != null ?
                                AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(serviceItem.url)) : false;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.merged)
                                {
                                    // Make sure the file exists
                                    boolean fileExists = isExternalStorageReadable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ?
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.filePath))).exists() : false;
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemMerged(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
                                {
                                    // Make sure the file exists
                                    boolean fileExists = isExternalStorageReadable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ?
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.filePath))).exists() : false;
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemMerged(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.DownloadState.QUEUED)
                                {
                                    // The item is queued and downloading is possible, so download it.
                                    if (item.isDownloadable() && !item.source.isStream())
                                        activity.audioCacheService.downloadFile(item.url);
                                }
                                else
                                if (cacheState == CacheItem.DownloadState.PLAYING || cacheState == CacheItem.DownloadState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark is kept only on the item the
                                    // service is on now; every other one is set to STOPPED.
                                    if (!activityPlaylistPlaying || !same)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the service's current item gets a live state; preparing and
                            // stopped states fall through to continue and leave its status
                            // unchanged.
                            if (activityPlaylistPlaying && same)
                            {
                                CacheItem.DownloadState playingState;
                                if (activity.audioService.isPlaying())
                                    playingState = activity.audioService.isStreaming() ? CacheItem.DownloadState.STREAMING : CacheItem.DownloadState.PLAYING;
                                else
                                if (activity.audioService.isPaused())
                                    playingState = CacheItem.DownloadState.PAUSED;
                                else
                                    continue;
                                activity.audioCacheService.setStatus(url, playingState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0, n = activity.playlist.size(); i < n && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.merged)
                                {
                                    // Make sure the file exists
                                    boolean fileExists = isExternalStorageReadable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ?
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.filePath))).exists() : false;
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemMerged(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
                                {
                                    // Make sure the file exists
                                    boolean fileExists = isExternalStorageReadable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ?
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.filePath))).exists() : false;
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemMerged(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether the list rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the adapter is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean changed = (Boolean)value;
            if (!this.isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private PlaylistCacheSyncTask playlistSyncTask;

    /**
     * Schedules the blink task to run first after the timer's interval; the running flag stops
     * repeated calls from posting it twice.
     */
    private void startBlinking()
    {
        if (this.blinkTimer != null)
        {
            BlinkTimer blinker = this.blinkTimer;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes any pending blink run and leaves the time label visible. If the time view was never
     * looked up, nothing happens.
     */
    void stopBlinking()
    {
        if (this.blinkTimer != null && this.currentTimeText != null)
        {
            BlinkTimer blinker = this.blinkTimer;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; timing and rescheduling
     * belong to BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio437032.this.currentTimeText == null) return;
            Audio437032.this.currentTimeText.setVisibility(Audio437032.this.blinkVisible ?
                View.VISIBLE : View.INVISIBLE);
            Audio437032.this.blinkVisible = !Audio437032.this.blinkVisible;
        }
    });

    /**
     * Handles the control bar. Play, pause and stop are sent to the service as startService
     * intents built from the service's own action strings. Prev and next go to the service when it
     * is on this playlist; otherwise only this playlist's cursor moves and the list is redrawn, so
     * a later Play starts from there. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            if (this.audioService != null)
            {
                // The service is handed this activity's playlist before the play request, so Play
                // always plays this screen's list even if another one was loaded.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent serviceIntent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
                // Plays from the current cursor, or from index 0 when there is no playlist.
                serviceIntent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.currentIndex() : 0);
                serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                this.startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
            return;
        }

        if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
            return;
        }

        if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
            return;
        }

        if (viewId == R.id.prev)
        {
            if (this.isPlaylistPlaying())
            {
                final Intent serviceIntent = new Intent(this.audioService.prevAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
            else
            if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.next)
        {
            if (this.isPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
            else
            if (this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.indicator_shuffle)
        {
            if (this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
            return;
        }
    }

    /**
     * Handles context-menu choices. The item id is the row position and the group id is the
     * action; an id of -1 goes to the superclass. Groups 6, 1 to 3 and 4 come from
     * onCreateItemContextMenu. Groups 11 to 19 cover download-and-play, download, cancel download,
     * play, pause, stop, restart and delete cached file. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info: the item is stored as pending and the progress dialog is shown;
        // onPrepareDialog starts the fetch that fills the info dialog.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.source.isStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
        // Each sound type first needs permission to write system settings and then storage
        // permission; canWriteSettings decides which step comes first.
        case REQUEST_PERMISSION_RINGTONE:
            if (ringtoneEnabled)
            {
                if (canWriteSettings()) requestPermissionAndSet(REQUEST_PERMISSION_RINGTONE, position);
                else requestWriteSettings(REQUEST_PERMISSION_RINGTONE, position);
            }
            return true;
        case REQUEST_PERMISSION_NOTIFICATION:
            if (notificationEnabled)
            {
                if (canWriteSettings()) requestPermissionAndSet(REQUEST_PERMISSION_NOTIFICATION, position);
                else requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, position);
            }
            return true;
        case REQUEST_PERMISSION_ALARM:
            if (alarmEnabled)
            {
                if (canWriteSettings()) requestPermissionAndSet(REQUEST_PERMISSION_ALARM, position);
                else requestWriteSettings(REQUEST_PERMISSION_ALARM, position);
            }
            return true;
        case 4:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String text = describeItem(audioItem);
                        // Falls back to "listening to" plus this activity's resource name when the
                        // item description is empty.
                        String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceNames.nameOf(this, classIndex)) : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) startActivity(shareIntent);
            }
            return true;
        // Download, then play when done. The play request (track index, playlist id, manager
        // action prefix, title, and a PendingIntent that reloads the playlist JSON) is wrapped in
        // a PendingIntent for the cache service to fire later. Each PendingIntent gets its own
        // request code from RequestCodes.next(). A bound cache service is called directly;
        // otherwise it is started with a DOWNLOAD intent carrying the same data.
        case 11:
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream())
                {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.prisatec.onepieceringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio437032_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.TITLE", title);
                    Intent loadIntent = Audio437032_PlaylistManager.createLoadIntent(this, "Audio437032_playlist.json");
                    playIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.prisatec.onepieceringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        // Download only: uses the bound cache service when present, otherwise starts the service
        // with a DOWNLOAD intent that turns autoplay off.
        case 12:
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(audioItem.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.prisatec.onepieceringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;
        // Cancels only downloads that are queued or in progress in the current cache, by sending
        // FileDownloader a CANCEL with the URL, the current time and the cache file name. It needs
        // a bound cache service.
        case 13:
            if (this.playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    AudioCacheService cacheService = audioCacheService;
                    String url = audioItem.url;
                    if (cacheService.currentCache != null && url != null && url.length() > 0)
                    {
                        CacheItem.DownloadState state = cacheService.currentCache.getState(url);
                        if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING)
                        {
                            Intent cancelIntent = new Intent("com.prisatec.onepieceringtonesfree.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.FROM_URI", url);
                            cancelIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            return true;
        case 14:
        case 15:
            playItem(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when this row is the current track of the playlist the service
        // is playing; any other row is ignored.
        case 16:
            if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(position))
            {
                audioService.startPosition = 0;
                audioService.setAutoplay(false);
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case 17:
            if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(position))
            {
                audioService.startPosition = 0;
                audioService.setAutoplay(false);
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
            return true;
        // Restart: for the current playing row the service seeks to 0 and the saved position is
        // reset; for any other row only the saved position is reset to 0, which needs the cache
        // service. The list is redrawn when something changed.
        case 18:
            if (audioService != null && this.playlist != null)
            {
                boolean changed = false;
                if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) audioCacheService.savePosition(this.playlist.getUrl(position), 0);
                    changed = true;
                }
                else
                if (audioCacheService != null)
                {
                    audioCacheService.savePosition(this.playlist.getUrl(position), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            return true;
        // Deletes the cached file through the bound cache service, or by starting the service with
        // a DELETE intent when not bound.
        case 19:
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.url);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.prisatec.onepieceringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.prisatec.onepieceringtonesfree.extra.FROM_URI", audioItem.url);
                    startService(deleteIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows Pause instead of Play only when playback is reported and the service is on this
     * playlist. For example, while the service plays another screen's list this bar shows Play.
     */
    private void updatePlayControls(boolean playing)
    {
        playing = playing && this.isPlaylistPlaying();

        if (playButton == null) playButton = this.findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.prisatec.onepieceringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.prisatec.onepieceringtonesfree.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist while keeping the user's stored shuffle and repeat, sync it into the service,
     * redraw the list and icons, and hand it to the service when that service had no playlist or
     * one matching the old list. LOADED also saves it back and refreshes the controls. NOT_LOADED
     * starts an expansion from resources. Only an ERROR_EXPANDING error changes the UI, by hiding
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so it compares the service against
                // the list being replaced.
                final boolean isCurrentPlaylist = Audio437032.this.audioService != null && (Audio437032.this.audioService.getPlaylist() == null || Audio437032.this.audioService.getPlaylist().matches(Audio437032.this.playlist));
                // Read before the swap so that, if no preferences object is returned, the fallback
                // still comes from the old playlist.
                Playlist.RepeatMode oldRepeatMode = Audio437032.this.getRepeatMode();
                Playlist.PlaylistOrder oldOrder = Audio437032.this.getPlaylistMode();

                Playlist currentPlaylist = Audio437032_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio437032.this.playlist = currentPlaylist;
                    Audio437032.this.playlist.repeatMode = oldRepeatMode;
                    Audio437032.this.playlist.order = oldOrder;

                    Audio437032.this.syncServicePlaylist(Audio437032.this.playlist);

                    Audio437032.this.refreshAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist, now carrying the current order and repeat mode,
                    // back to the JSON file.
                    Audio437032.this.savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        Audio437032.this.audioService.setPlaylist(Audio437032.this.playlist);
                        Audio437032.this.audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            else
            if ("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was delivered, so the list is rebuilt from the resource
                // arrays.
                expandPlaylistFiles();
            }
            else
            if ("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean isCurrentPlaylist = Audio437032.this.audioService != null && (Audio437032.this.audioService.getPlaylist() == null || Audio437032.this.audioService.getPlaylist().matches(Audio437032.this.playlist));
                Playlist.RepeatMode oldRepeatMode = Audio437032.this.getRepeatMode();
                Playlist.PlaylistOrder oldOrder = Audio437032.this.getPlaylistMode();

                Playlist currentPlaylist = Audio437032_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio437032.this.playlist = currentPlaylist;
                    Audio437032.this.playlist.repeatMode = oldRepeatMode;
                    Audio437032.this.playlist.order = oldOrder;
                    Audio437032.this.syncServicePlaylist(Audio437032.this.playlist);
                    Audio437032.this.refreshAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        Audio437032.this.audioService.setPlaylist(Audio437032.this.playlist);
                        Audio437032.this.audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else
            if ("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring every broadcast while the
     * service is on a different playlist. STATE_CHANGED switches the button, blinking and progress
     * per state and redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("com.prisatec.onepieceringtonesfree.broadcast.STATE_CHANGED".equals(action))
            {
                String serviceState = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // on any other name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
                switch (state)
                {
                // Preparing shows the Pause button and a zeroed position before the track starts.
                case Preparing:
                {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayControls(true);
                    stopBlinking();

                    if (Audio437032.this.seekBar != null) Audio437032.this.seekBar.setProgress(0);
                    Audio437032.this.setElapsedTime("0:00");
                }
                    break;
                case Playing:
                {
                    updatePlaybackUi();
                    updatePlayControls(true);
                    stopBlinking();
                }
                    break;
                // Paused shows Play and starts the blinking elapsed time.
                case Paused:
                {
                    updatePlayControls(false);
                    startBlinking();
                }
                    break;
                case Stopped:
                {
                    // The seek bar is looked up again if onStop had dropped it.
                    if (Audio437032.this.seekBar == null)
                    {
                        Audio437032.this.seekBar = findViewById(R.id.seekbar);
                    }
                    if (Audio437032.this.seekBar != null) Audio437032.this.seekBar.setProgress(0);

                    Audio437032.this.setElapsedTime("0:00");

                    updatePlayControls(false);
                    stopBlinking();
                    // A stop blanks the title unless it already reads "no track".
                    if (Audio437032.this.statusText != null && !Audio437032.this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                }
                    break;
                default:
                    break;
                }
                // Rows are redrawn for every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            if ("com.prisatec.onepieceringtonesfree.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored while no seek bar is cached; the next updatePlaybackUi sets the position
                // anyway.
                if (Audio437032.this.seekBar != null)
                {
                    int servicePosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    Audio437032.this.seekBar.setProgress(servicePosition);
                    Audio437032.this.setElapsedTime(TimeFormat.format(servicePosition));
                }
            }
            else
            if ("com.prisatec.onepieceringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes "no track". Non-empty text is blanked when the service is
                // stopped and the label shows something other than "no track"; for example, a late
                // title update after Stopped gives "" rather than the old title.
                String titleText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (titleText == null || titleText.length() == 0)
                {
                    titleText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState serviceState = audioService.getState();
                        if (serviceState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            titleText = "";
                    }
                }
                setTrackTitle(titleText);
            }
            else
            if ("com.prisatec.onepieceringtonesfree.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else
            if ("com.prisatec.onepieceringtonesfree.broadcast.ERROR".equals(action))
            {
                // The error text goes into the title slot; because statusText then isn't "no
                // track", updatePlaybackUi keeps it there until another title arrives.
                String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Bundle keys, written in onSaveInstanceState and read in onCreate.
     */
    private static final String AUDIO_ITEM_KEY = "GettingTrackInfo";
    /**
     * The saved-state keys below are each paired with a read in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Saves the dialog, status and refresh state that onCreate restores. pendingItem is written
     * only when present, so its presence after a restart means a fetch was in progress. The info
     * dialog's scroll offset is read live and written only while the dialog shows, so otherwise
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
            outState.putParcelable(AUDIO_ITEM_KEY, this.pendingItem);
        outState.putString(LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean(START_PROGRESS_ON_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the platform is keeping state across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the share item always in the bar with its icon when sharing is enabled, otherwise
     * removes it. The refresh item is kept only when refreshAvailable, and its captured reference
     * lets a deferred showRefreshAction run now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) showRefreshAction();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands the playlist;
     * stop goes to the service; share builds a text from the playing or selected track. The
     * shuffle entries set the order without a toast and then also go to the superclass, since
     * handled is false. The repeat entries need a playlist; without one they go to the superclass
     * only.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
        case R.id.refresh:
            savePlaybackState();
            expandPlaylistFiles();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            if (this.audioService != null)
            {
                final Intent serviceIntent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
            break;
        case R.id.share:
            {
                String text = "";
                // From the service: "listening to" plus the title, unless the title is empty or
                // reads "no track", then a space and the URL when showsUrl() is true. Without a
                // service track the selected item is described instead, and an empty result falls
                // back to this activity's resource name.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                        text = this.getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = this.audioService.getItem();
                    if (audioItem != null && audioItem.showsUrl())
                    {
                        if (text.length() > 0) text += " ";
                        text += audioItem.url;
                    }
                }
                else
                if (this.playlist != null && this.playlist.currentIndex() != -1)
                {
                    AudioItem selectedItem = this.playlist.currentItem();
                    text = describeItem(selectedItem);
                }
                if (text.length() == 0)
                {
                    text = this.getString(R.string.listening_to, ResourceNames.nameOf(this, classIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null)
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null)
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null)
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        default:
            handled = false;
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle order and repeat mode; any repeat
     * value outside the three known ones checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistOrder order = this.getPlaylistMode();
                int modeId = order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem orderItem = subMenu.findItem(modeId);
                if (orderItem != null) orderItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                default:
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates its view once and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog stops a running fetch, drops the pending
     * item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
        case DIALOG_TRACK_INFO_PROGRESS:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on each showDialog. For the info dialog it fills every section and hides each heading,
     * divider and text whose value is empty, with the title falling back to track_has_no_title.
     * For the progress dialog it starts the right metadata fetch for the pending item: a stream
     * metadata task for new stream URLs, an asset task for bundled files and a file task
     * otherwise. Each finishes by showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (!this.showingTrackInfo || trackInfoView == null) return;

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable so it runs after the text
                    // has been laid out; scrolling before layout would have no content height to
                    // scroll in.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Restore the saved scroll position once laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, Audio437032.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
        else
        if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.source.isStream())
                {
                    // A stream URL equal to lastBadHtml skips the network fetch and shows the
                    // dialog with no stream metadata.
                    if (isNewHtml(item.url))
                    {
                        this.pendingItem = item;
                        ShoutcastMetadataTask.Listener shoutcastListener = new ShoutcastMetadataTask.Listener()
                        {
                            @Override
                            public void onShoutcastMetadata(ShoutcastMetadata metadata)
                            {
                                Audio437032.this.showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.url });
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.none());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year)
                    {
                        // The listener clears the task and pending item, closes the progress
                        // dialog and fills the dialog fields; an empty fetched title falls back to
                        // the item's own title.
                        Audio437032.this.infoTask = null;
                        Audio437032.this.pendingItem = null;
                        Audio437032.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        Audio437032.this.showingTrackInfo = true;
                        Audio437032.this.showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    infoTask = assetTask;
                    try
                    {
                        String url = item.url;
                        // The playlist is not there yet while it loads again after a restart.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths join a non-empty folder and the URL: folder "tracks" and URL
                        // "a.mp3" open "tracks/a.mp3"; an empty or missing folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the info dialog is still shown with the
                        // item's title, through a posted runnable.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null)
                            this.handler.post(new FallbackTrackInfoRunnable(this, item));
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{ item.url });
                return;
            }
            // No pending item: the progress dialog is closed in a posted runnable, after the
            // current showDialog call has finished.
            if (this.handler != null)
                this.handler.post(new ClearTrackInfoRunnable(this));
        }
    }

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; every other order
     * resets the shuffle drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order)
    {
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color = inactiveColor; 
            switch (order)
            {
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; the
     * final SRC_IN filter sets the tint, active for either repeat mode and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color = inactiveColor; 
            switch (repeatMode)
            {
            default:
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on this playlist, shuffling it for SHUFFLE, and then on the service's
     * playlist. To keep both lists in the same order, this playlist's shuffled list is copied into
     * the service's when the item counts agree or the service list is empty; otherwise the service
     * shuffles its own list. For example, 10 shuffled items against 10 service items are copied,
     * but against 12 the service reshuffles. The choice is then saved and, if given, toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
                 this.playlist.shuffle();
        }

        Playlist currentPlaylist = null;
        if (this.audioService != null)
            currentPlaylist = this.audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            currentPlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                boolean didShuffle = false;
                if (this.playlist != null && this.playlist.shuffledItems != null)
                {
                    // Reuse this playlist's shuffled order when the item counts agree.
                    if (currentPlaylist.items == null || currentPlaylist.items.size() == 0 || this.playlist.shuffledItems.size() == currentPlaylist.items.size())
                    {
                        currentPlaylist.shuffledItems = new ArrayList<>(this.playlist.shuffledItems);
                        didShuffle = true;
                    }
                }
                if (!didShuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service gets the new repeat mode first, then this playlist, the icon and the stored
     * preference; the toast is skipped when the text is null or empty, as for menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeat(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Holds whichever metadata task is running, so onDestroy and the progress dialog's cancel can
     * stop it.
     */
    TrackInfoTask infoTask;

    /**
     * Saves the scroll row and playlist state every time the activity leaves the foreground, and
     * clears the configuration-change mark.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finishes a stream info fetch. The task and pending item are cleared at once, and the dialog
     * work is posted to the UI thread handler. With metadata, the now-playing text follows the
     * title after two line breaks, so "Radio" and "Song" give "Radio", a blank line, then "Song".
     * The stream-status text lists online or offline, current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are blanked.
     */
    void showTrackInfo(AudioItem pendingItem, ShoutcastMetadata metadata)
    {
        this.infoTask = null;
        this.pendingItem = null;
        final AudioItem item = pendingItem;
        if (this.handler == null) return;
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Audio437032.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                // ShoutcastMetadata.none() is compared by identity and means no metadata was
                // obtained; only the title and description are then shown.
                if (metadata != null && metadata != ShoutcastMetadata.none())
                {
                    String eol = System.getProperty("line.separator");
                    trackInfoTitle = metadata.getNowPlaying().length() > 0 ?
                        (item.title + eol + eol + metadata.getNowPlaying()) :
                         item.title;
                    trackInfoShoutcast =
                        getString( metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol +
                        getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                        getString( R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                        getString( R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                        getString( R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                Audio437032.this.showingTrackInfo = true;
                Audio437032.this.showDialog(DIALOG_TRACK_INFO);

                if (!Audio437032.this.isNewHtml(item.url))
                {
                    return;
                }
            }
        });
    }

    /**
     * Used when an asset cannot be opened: closes the progress dialog and shows the info dialog
     * with the item's title and the scroll reset. The other track info fields are not set here.
     */
    private class FallbackTrackInfoRunnable implements Runnable
    {
        Audio437032 activity;
        AudioItem item;

        FallbackTrackInfoRunnable(Audio437032 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            this.activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            this.activity.trackInfoTitle = item.title;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog when there was no pending item to look up.
     */
    private class ClearTrackInfoRunnable implements Runnable
    {
        Audio437032 activity;

        ClearTrackInfoRunnable(Audio437032 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            this.activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
    }

    /**
     * EXTRA_AUTOPLAY_TRACK and EXTRA_FROM_NOTIFICATION are read from the launching intent; the
     * other keys are shared with AudioService, in play requests or in its broadcasts.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.prisatec.onepieceringtonesfree.extra.PLAYER_TYPE";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_TRACK_INDEX = "com.prisatec.onepieceringtonesfree.extra.TRACK_INDEX";
    private static final String EXTRA_NOW_PLAYING_TEXT =  "com.prisatec.onepieceringtonesfree.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION =  "com.prisatec.onepieceringtonesfree.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE =  "com.prisatec.onepieceringtonesfree.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATE = "com.prisatec.onepieceringtonesfree.extra.STATE";
}
