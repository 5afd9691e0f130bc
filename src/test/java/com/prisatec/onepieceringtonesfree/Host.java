package com.prisatec.onepieceringtonesfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part that Robolectric leaves out: it keeps one instance of each of the app's
 * services, lets the screen bind the player and the cache, and delivers every intent that was
 * started to the service it names (an IntentService's work on its own worker thread).
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, filled lazily by service().
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Registered under the authority media, so the app's media store inserts and file reads come
     * here.
     */
    final MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    /**
     * The permission request already answered, so each request is answered only once.
     */
    private Object answeredRequest;
    /** Intents that the app binds and never starts; Robolectric lists bindings with the started intents. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Each delivery gets the next start id, beginning at 1.
     */
    private int startId;

    Host()
    {
        // A new process: no state left by an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio437032_PlaylistManager.setCurrentPlaylist(null);
        // External storage reports as mounted, so code that checks its state goes on to use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A track plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player is created first, so the bindings below point at the same instances that
        // service() returns later.
        AudioService player = service(AudioService.class);
        // START is only ever bound; listing it in bindOnly makes deliver skip it when it shows up
        // among the started intents.
        bindOnly.add(bindable(new Intent("com.prisatec.onepieceringtonesfree.audio.action.START", null, app, AudioService.class), player));
        // The play action can be bound but is not bind-only, so a started play intent is still
        // delivered.
        bindable(new Intent(player.playAction(), null, app, AudioService.class), player);
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class)));
    }

    /**
     * Robolectric hands a binding the binder registered for an equal intent.
     */
    private Intent bindable(Intent intent, Service service)
    {
        // The binder is the one onBind returns for this intent, so clients reach the instance kept
        // in services.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        Service service = services.get(cls);
        if (service == null)
        {
            // IntentServices are built with buildIntentService so that create sets up their worker
            // looper.
            service = IntentService.class.isAssignableFrom(cls)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>)cls).create().get()
                    : Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T)service;
    }

    /**
     * Delivers started intents until none is left and the main thread is idle.
     */
    void run()
    {
        // Idling first runs posted work that may start services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            deliver(intent);
            // Each delivery can post work or start further services, so the main thread is idled
            // again before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The phone's media store: keeps the rows it is given and serves their files.
     */
    public static class MediaStoreProvider extends ContentProvider
    {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Row n, counted from 1, gets a URI ending in n: the first insert returns uri/1.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            // The last path segment minus 1 indexes the rows, so uri/1 opens the first row's DATA
            // file; a non-numeric or out-of-range segment throws.
            File file = new File(rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * A person at the permission prompt grants what the screen asked for last, once.
     */
    void answerPermissionPrompt(Activity activity)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no request, or one already answered, the screen is left unchanged.
        if (request == null || request == answeredRequest) return;
        answeredRequest = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /**
     * A person's long press on a row and choice of an entry of its context menu.
     */
    static void chooseFromContextMenu(Activity activity, int row, int entry)
    {
        ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Clicks the entry by its position in the latest dialog, which is the menu the long press
        // opened.
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(entry);
    }

    /**
     * Lets the main thread run until the condition holds, for work on other threads; fails after
     * ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 1000 rounds with a 10 ms sleep make up the ten seconds; the main looper is idled each
        // round so that results posted from other threads get handled.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the last round.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * Writes the saved playlist that the next start loads: the given items under the screen's id.
     */
    void savePlaylist(AudioItem... items) throws Exception
    {
        // The playlist id names the screen; the items are added to the built playlist before it is
        // written.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio437032/playlist_862000_731979_437032", null);
        Playlist playlist = builder.build();
        playlist.items.addAll(Arrays.asList(items));
        // Audio437032_playlist.json is written to the app's private files (mode 0).
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio437032_playlist.json", 0)))
        {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    /**
     * The local broadcasts with these actions from now on.
     */
    List<Intent> record(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The app's broadcasts carry the default category, and an intent matches only if the
        // filter lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // LocalBroadcastManager.sendBroadcast delivers later on the main thread, so the list fills
        // as the main looper is idled.
        return received;
    }

    void deliver(Intent intent)
    {
        for (Intent bound : bindOnly)
        {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so any intent that matches a binding is skipped.
            if (bound.filterEquals(intent)) return;
        }
        try
        {
            // The target service is found from the class name in the intent's component.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService)
                shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (ClassNotFoundException e)
        {
            // A component naming no class on the classpath means the test was set up wrongly.
            throw new IllegalStateException(e);
        }
    }
}
