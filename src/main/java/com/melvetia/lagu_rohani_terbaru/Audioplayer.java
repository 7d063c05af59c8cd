/*
 * Player screen that shows the playlist's tracks in a grid and each track's cache state. onCreate
 * registers receivers for the playlist manager's and the cache service's broadcasts, starts and
 * binds AudioCacheService, and asks for the playlist file to be loaded. When no playlist file
 * exists, the default playlist is expanded from resource arrays and saved. Once bound, the service
 * is switched to this screen's cache file, and every cache broadcast redraws the rows. A long
 * press downloads a track, cancels its download or deletes its copy. A tap shows the wait dialog
 * and then reads the track's tags from the cached copy, from a fetched copy or from the item
 * alone.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks in a grid, keeps offline copies of them in the
 * audio cache (long press), and shows a track's info in dialog 2 after the wait dialog 3 (tap).
 */
public class Audioplayer extends Activity {
    /**
     * The app-private file that the playlist is loaded from; the expanded default playlist is
     * saved under the same name.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file the service switches to once bound; the row states reflect its map.
     */
    static final String CACHE_FILENAME = "audio_cache";
    static final String DEFAULT_PLAYLIST_ID = "default";
    static final int TRACK_COLUMNS = 2;

    /**
     * The info strings are filled by the track-info paths and shown by fillInfoView in dialog 2;
     * clearInfo empties them.
     */
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Dialog 2 clears this on dismiss, and clearInfo clears it too.
     */
    boolean infoDialogShowing;

    /**
     * Null before binding and after a disconnect; each method that calls the service checks it
     * first, and isDownloading is only reached after such a check.
     */
    AudioCacheApi audioCache;
    /**
     * The adapter reads this list; showPlaylist replaces its whole contents.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter adapter;
    private View infoView;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The switch comes before the redraw so that the states shown are those of
            // CACHE_FILENAME.
            audioCache.switchFile(CACHE_FILENAME);
            // Rows drawn before binding showed every track as online, since audioCache was null
            // then.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no playlist file yet; the other two actions in the filter,
            // LOADED and EXPANDED, both show the current playlist.
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandDefaultPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Every change in the cache may change a row's state.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four cache actions in cacheFilter redraws all rows; the intent itself is
            // not looked at.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new TrackAdapter();
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The playlist manager answers with one of these three actions.
        IntentFilter playlistFilter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
        cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Started as well as bound, so that downloads go on when the screen goes away.
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        // audioCache stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer reaches playlistReceiver as LOADED or NOT_LOADED.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop asks the service to save the cache map, and EXTRA_ONLY_IF_CHANGED asks it to
        // skip the write when nothing changed.
        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        // Unbinding does not stop the service, since it was also started in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist file yet: the default playlist is expanded from the resource arrays and saved.
     */
    private void expandDefaultPlaylist() {
        // A fresh playlist with the default id and the app's name is made current before the
        // expand request.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(DEFAULT_PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        // Four parallel resource arrays: files, titles, descriptions and track types.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving under PLAYLIST_FILENAME lets a later load find the file and answer LOADED.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Downloads a track into the cache, cancels it while it downloads, or deletes its cached file.
     */
    boolean toggleOfflineCopy(AudioItem item) {
        // Not bound yet: false leaves the long press unconsumed.
        if (audioCache == null) {
            return false;
        }
        // The download check comes first, so a QUEUED or DOWNLOADING track is cancelled and not
        // queued again. Otherwise a cached track is deleted, and any other track is downloaded.
        if (isDownloading(item)) {
            audioCache.cancelDownload(item.path);
        } else if (audioCache.isCached(item.path)) {
            audioCache.deleteCache(item.path);
        } else {
            audioCache.download(item.path);
        }
        // The rows are redrawn at once; the service's later broadcasts redraw them again.
        adapter.notifyDataSetChanged();
        return true;
    }

    private boolean isDownloading(AudioItem item) {
        CacheItem.CacheItemStatus status = audioCache.getCacheItem(item.path).status;
        return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Returns a string resource id, and downloading wins over cached, so a track being fetched
     * again shows as downloading.
     */
    int getStateText(AudioItem item) {
        if (audioCache != null && isDownloading(item)) {
            return R.string.state_downloading;
        }
        if (audioCache != null && audioCache.isCached(item.path)) {
            return R.string.state_cached;
        }
        return R.string.state_online;
    }

    /**
     * Reads the tags of the cached copy, or of a fetched one when online; offline with no copy,
     * dialog 2 is filled from the item alone.
     */
    void showTrackInfo(final AudioItem item) {
        // The wait dialog opens before any of the three paths runs.
        showDialog(3);
        trackInfoError = null;
        if (audioCache != null && audioCache.isCached(item.path)) {
            final File file = new File(audioCache.getFilePath(item.path));
            // The cached file is read on its own thread, away from the UI thread; the results come
            // back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readTrackInfo(item, file);
                }
            }).start();
        } else if (NetworkUtils.isOnline()) {
            // With no cached copy but a network, the track is fetched, and the listener receives
            // the result.
            new TrackDownloader(this, item.path, createDownloadListener(item)).start();
        } else {
            // Offline with no copy: only the item's own fields can be shown.
            runOnUiThread(createItemInfoRunnable(item));
        }
    }

    /**
     * Reads the tags of the file that a download brought, hands them on, and drops the file.
     */
    static void readDownloadedTrackInfo(Audioplayer audioplayer, AudioItem item, LoadResult result) {
        // A result with no file means the fetch failed, so the error runnable runs on the UI
        // thread.
        if (result.file == null) {
            audioplayer.runOnUiThread(audioplayer.createErrorRunnable());
            return;
        }
        // Tags are read on the caller's thread and the fetched file is deleted afterwards, so it
        // never becomes a cache copy.
        audioplayer.readTrackInfo(item, result.file);
        result.file.delete();
    }

    private void readTrackInfo(AudioItem item, File file) {
        try {
            // A read failure reaches the catch, which posts the error runnable instead of the
            // callback.
            final TrackInfo info = TrackInfo.read(file);
            final TrackInfoCallback callback = createTrackInfoCallback(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(info);
                }
            });
        } catch (IOException e) {
            runOnUiThread(createErrorRunnable());
        }
    }

    /**
     * Puts the info fields into dialog 2.
     */
    static void fillInfoView(Audioplayer audioplayer) {
        // The view is inflated once and reused; later calls only change its texts.
        if (audioplayer.infoView == null) {
            audioplayer.infoView = audioplayer.getLayoutInflater().inflate(R.layout.track_info, null);
        }
        audioplayer.setInfoText(R.id.info_title, audioplayer.infoTitle);
        audioplayer.setInfoText(R.id.info_artist, audioplayer.infoArtist);
        audioplayer.setInfoText(R.id.info_album, audioplayer.infoAlbum);
        audioplayer.setInfoText(R.id.info_genre, audioplayer.infoGenre);
        audioplayer.setInfoText(R.id.info_comment, audioplayer.infoComment);
        audioplayer.setInfoText(R.id.info_description, audioplayer.infoDescription);
    }

    private void setInfoText(int id, String text) {
        TextView view = infoView.findViewById(id);
        view.setText(text);
        // A null or empty field is hidden, so a track without an album shows no album row.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears the shown info.
     */
    static void clearInfo(Audioplayer audioplayer) {
        // Empty strings, not nulls, so the next fillInfoView hides every row until new values
        // arrive.
        audioplayer.infoTitle = "";
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = "";
        audioplayer.infoDialogShowing = false;
    }

    /**
     * Refreshes the screen's controls.
     */
    static void refreshControls(Audioplayer audioplayer) {
        audioplayer.adapter.notifyDataSetChanged();
    }

    /**
     * These factories give the info paths above their handlers; each object is built with this
     * screen and, where one applies, the item.
     */
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer$16(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer$17(this, item);
    }

    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer$18(this, item);
    }

    Runnable createErrorRunnable() {
        return new Audioplayer$19(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // setView takes infoView as it is when dialog 2 is first created, and a managed dialog is
        // created only once per id.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    infoDialogShowing = false;
                }
            });
            return dialog;
        }
        if (id == 3) {
            // The wait dialog shown while a track's info is being read.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps the bound item, so a tap or long press acts on the track the row
            // shows after it is reused.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            // getStateText returns a resource id, and setText(int) resolves it.
            holder.state.setText(getStateText(holder.item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView state;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            state = view.findViewById(R.id.track_state);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            showTrackInfo(item);
        }

        @Override
        public boolean onLongClick(View view) {
            // The return value decides whether the long press is consumed; false while the service
            // is unbound.
            return toggleOfflineCopy(item);
        }
    }
}
