/*
 * A background IntentService that loads, expands and saves a playlist one request at a time on its
 * worker thread, and reports the results through local broadcasts and a status saved to
 * SharedPreferences. LOAD reads a named file into a Playlist; EXPAND rebuilds the current
 * playlist's tracks from string-array resources and can then save it; SAVE writes the current
 * playlist to a private file. The static currentPlaylist holds the shared result: it is replaced
 * after a successful load or expand and read by expand and save. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the in-flight PlaylistFile or PlaylistBuilder
 * that the worker is using. The volatile fields carry these objects and flags between the two
 * threads.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437032_PlaylistManager
        extends IntentService
{
    /**
     * Process-wide and shared with other components through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it into a local before use.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, by a CANCEL intent, so once set every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the current load or save, so CANCEL and onDestroy can mark it
     * cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile loadingPlaylist;
    /**
     * Holds the builder of the current expand, so CANCEL and onDestroy can call cancel on it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder expandingPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio437032_PlaylistManager()
    {
        super("Audio437032_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the saved value stays as it was until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * MAX_AGE 0 turns off the freshness check in loadPlaylist, because the check needs cacheWindow
     * > 0. A LOAD intent without this extra gets the 86400000 ms default instead.
     */
    static Intent createLoadIntent(Context context, final String playlistFilename)
    {
        final Intent intent = new Intent("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.LOAD", null, context, Audio437032_PlaylistManager.class);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure. A cancelled or FAILED file returns without changing status, so
     * it stays LOADING. An old file gives STALE, a missing file NOT_FOUND, and other I/O errors
     * ERROR_LOADING. Only success sets FRESH and passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String playlistFilename, final long cacheWindow)
    {
        // Grab new instance that we can cancel on our own thread
        Playlist playlist = null;
        loadingPlaylist = new Playlist.PlaylistFile();
        if(loadingPlaylist == null)
        {
            return playlist;
        }

        try
        {
            // Taken before loading, so the file's age is measured against the time the load
            // started.
            final long now = System.currentTimeMillis();

            // Load the playlist and fill in all its fields
            loadingPlaylist.load(this, playlistFilename);

            // Make sure loading didn't fail or cancel
            if(loadingPlaylist.isCancelled() || loadingPlaylist.state == Playlist.PlaylistFile.State.FAILED)
            {
                return playlist;
            }

            // Make sure the playlist was modified within the window
            final long delta = now - loadingPlaylist.timestamp;
            if(cacheWindow > 0 && (delta < 0 || delta > cacheWindow))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = new Playlist(loadingPlaylist, this);
        }
        catch(FileNotFoundException error)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // give a missing file its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException error)
        {
            error.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
    }

    /**
     * Reads the saved status so any component can query it without binding to the service. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through PlaylistFile.write into an app-private file, which MODE_PRIVATE replaces, and
     * broadcasts PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Check inputs
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Grab new instance that we can cancel on our own thread
        loadingPlaylist = new Playlist.PlaylistFile(playlist);
        if(loadingPlaylist == null)
        {
            return;
        }

        try
        {
            // Start writing to disk
            loadingPlaylist.state = Playlist.PlaylistFile.State.RUNNING;
            // Declared outside the inner try so the finally block can flush and close it. The
            // nested try/finally still closes the stream when flush throws, and any IOException
            // reaches the outer catch, which sets ERROR_SAVING.
            DataOutputStream out = null;
            try
            {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                loadingPlaylist.write(out);

                // Mark the playlist as saved
                loadingPlaylist.state = Playlist.PlaylistFile.State.DONE;
            }
            catch (IOException error)
            {
                // Save failed, so mark the playlist as in error state
                loadingPlaylist.state = Playlist.PlaylistFile.State.FAILED;
                throw error;
            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }
        }
        catch(IOException error)
        {
            error.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Reached only after write, flush and close all succeed.
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status both in memory and on disk; commit() writes synchronously, so readStatus
     * in other components sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first, as
     * every caller here does.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this goes by the saved status, which can still hold an old value if
     * the process died mid-operation.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress, loadingPlaylist holds that save and is left alone.
        // Otherwise a pending or running load is marked cancelled so its loop can stop.
        if(status != PlaylistStatus.SAVING && loadingPlaylist != null &&
                (loadingPlaylist.state == Playlist.PlaylistFile.State.PENDING || loadingPlaylist.state == Playlist.PlaylistFile.State.RUNNING))
        {
            loadingPlaylist.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if(expandingPlaylist != null &&
                (expandingPlaylist.state == Playlist.PlaylistBuilder.State.PENDING || expandingPlaylist.state == Playlist.PlaylistBuilder.State.RUNNING))
        {
            expandingPlaylist.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the in-flight objects at once even while onHandleIntent is busy with another request.
        // stopSelf then asks the service to stop.
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loadingPlaylist != null)
                {
                    loadingPlaylist.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if(expandingPlaylist != null)
                {
                    expandingPlaylist.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent carries no action, so there is nothing to handle.
        if(intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.LOAD".equals(action))
        {
            // Update status
            setStatus(PlaylistStatus.LOADING);

            // Get the parameters from the intent
            final String playlistFilename = intent.getStringExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME");
            // Without the extra, files older than 86400000 ms, one day, are treated as stale.
            final long cacheWindow = intent.getLongExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // Check if the filename is valid
            if(playlistFilename == null || "".equals(playlistFilename))
            {
                // A null or empty filename fails before any file access.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // Load the playlist
            final Playlist playlist = loadPlaylist(playlistFilename, cacheWindow);

            // Handle cancellation
            if(cancelled || (loadingPlaylist != null && loadingPlaylist.isCancelled()) || (expandingPlaylist != null && expandingPlaylist.isCancelled()))
            {
                // A cancel that comes after a successful load still sets CANCELLED_LOADING and
                // skips the success broadcast, overwriting the FRESH set by loadPlaylist.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // Check result
            if(playlist != null)
            {
                // Broadcast the success
                if(playlist != null)
                {
                    // currentPlaylist is assigned before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");

                    // Export this playlist to other threads
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastIntent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // Failed to load the playlist for whatever reason
            final Intent broadcastIntent = new Intent();
            // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
            // ERROR_LOADING, or still LOADING when the file reported FAILED or cancelled.
            broadcastIntent.setAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        if("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.EXPAND".equals(action))
        {
            // Update status
            setStatus(PlaylistStatus.EXPANDING);

            // Get the main parameter
            final Playlist localPlaylist = currentPlaylist;
            // EXPAND works on whatever playlist is current; without one it fails with
            // ERROR_EXPANDING and sends no id.
            if(localPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Get other parameters
            final String playlistId = localPlaylist.id;
            // The four resource ids default to 0 when missing. The arrays they name are passed
            // together to setTracks, in the same order.
            final int filesResId = intent.getIntExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFilename = intent.getStringExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME");
            // Saving is skipped only for an empty filename. A null filename makes !"".equals(null)
            // true, so the extra is still used, and savePlaylist later rejects the null with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(playlistFilename) ?
                    intent.getBooleanExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
                    false;

            Playlist playlist = null;
            // A cancel received earlier stops the expand before any resources are read.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localPlaylist.id);
                return;
            }
            else if(localPlaylist != null)
            {
                // Check if the resources are initialised
                final Resources resources = getResources();
                if(resources != null)
                {
                    // Now we can attempt to expand the playlist
                    expandingPlaylist = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.locale);
                    // The builder is already stored in expandingPlaylist, so a CANCEL arriving
                    // while the string arrays are read or the tracks are built can cancel it.
                    if(expandingPlaylist != null)
                    {
                        // Get data sets from resources
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Expand the playlist
                        final Playlist.PlaylistBuilder builder = expandingPlaylist;
                        // The id, locale, name, extension, folder and region are carried over from
                        // the current playlist; only the tracks come from resources.
                        builder.name = localPlaylist.name;
                        builder.extension = localPlaylist.extension;
                        builder.folder = localPlaylist.folder;
                        builder.region = localPlaylist.region;
                        playlist = builder.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Handle cancellation
            if(expandingPlaylist != null && expandingPlaylist.isCancelled())
            {
                // A builder cancelled during build gives CANCELLED_EXPANDING, even if build
                // returned a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Check result
            if(playlist != null)
            {
                // Update status
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the newly built playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast the success
                if(playlist != null)
                {
                    // By this point AudioService has been told and the status is EXPANDED;
                    // currentPlaylist is set before sending, as in LOAD.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");

                    // Export this playlist to other threads
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // Now check if we should save the playlist.
                if(saveAfterExpanding)
                {
                    // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    savePlaylist(playlist, playlistFilename);
                }
                return;
            }

            // Failed to expand the playlist for whatever reason
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Reached when getResources returned null or build produced no playlist.
            broadcastError(null, playlistId);
            return;
        }

        if("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes whatever playlist is current at this moment; savePlaylist sets
            // ERROR_SAVING if there is none or the filename is empty.
            setStatus(PlaylistStatus.SAVING);
            // Get the main parameter
            final Playlist localPlaylist = currentPlaylist;

            // Get the parameters from the intent
            final String playlistFilename = intent.getStringExtra("com.prisatec.onepieceringtonesfree.PlaylistManager.extra.FILENAME");

            // Save the playlist
            savePlaylist(localPlaylist, playlistFilename);
            return;
        }

        // The CANCEL intent still arrives here because onStartCommand passes every intent on to
        // super, which queues it.
        if("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
            return;
        }
    }

}
