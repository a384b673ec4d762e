/*
 * Shows one album's track list and lets each track show its info, be downloaded, or have its
 * download deleted; a subclass supplies the album-specific parts through the abstract methods.
 * onCreate starts a load of the saved playlist. The local broadcast receiver then either expands a
 * starting playlist, when none was saved, or takes the manager's current playlist and refreshes
 * the list. Once connected, the bound AudioCacheService in cache decides which rows are marked
 * downloaded and receives the download and delete calls. Track info goes through requestTrackInfo:
 * progress dialog 3 opens, the tags are read on a background thread, and the subclass's listener
 * or runnables close it and fill the fields that dialog 2 shows.
 */
package com.draderen.guccimaneofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.draderen.mclivinhooffline.RequestBackedTarget;

import java.io.IOException;

/**
 * One album screen: its tracks come from its playlist manager (loaded, or expanded from the album's
 * arrays on first use), each track offers info, download and delete, and downloads go through
 * AudioCacheService. Each album's subclass names its manager and creates its own helper classes.
 */
public abstract class AlbumActivity extends Activity {
    // The track info that dialog 2 shows; the album's helpers fill them.
    String infoTitle, infoName, infoArtist, infoAlbum, infoYear, infoGenre, infoComment, infoDescription, infoPath;
    /**
     * Set true by the subclass helpers when they show dialog 2, and reset to false when that
     * dialog is dismissed.
     */
    boolean trackInfoShown;
    // The value of the last positive or neutral button of a track's dialog.
    String selectedValue;

    /**
     * Names both files handed to the services: for id 471013 the playlist file is playlist_471013
     * and the cache file is cache_471013.
     */
    private final String albumId;
    private final Class<?> managerClass;
    /**
     * Start of the manager's broadcast and action names, as in prefix + broadcast.PLAYLIST_LOADED
     * and prefix + action.EXPAND; the receiver uses it to tell manager broadcasts from cache
     * broadcasts.
     */
    private final String actionPrefix;
    private final String extraPrefix;
    /**
     * Resource ids of the album title and of the four arrays that a new playlist is expanded from.
     */
    private final int titleRes, filesRes, titlesRes, descriptionsRes, trackTypesRes;

    AudioCacheController cache;
    Playlist playlist;
    /**
     * The running tag look-up; finishTrackInfoRequest clears it without interrupting it and bumps
     * lookupId instead.
     */
    Thread lookup;
    /**
     * Generation counter: a look-up's result is delivered only while lookupId still equals the
     * value the look-up was started with.
     */
    private int lookupId;
    /**
     * Built once by prepareTrackInfoDialog and reused as the content of dialog 2, so later text
     * updates show in the dialog already created.
     */
    private TextView infoView;
    private final TrackAdapter adapter = new TrackAdapter();

    AlbumActivity(String albumId, Class<?> managerClass, String actionPrefix, String extraPrefix, int titleRes,
                  int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.albumId = albumId;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    abstract Intent loadIntent(String filename);

    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract SelectionDialog.SelectionListener selectionListener(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows the info of a track that is not downloaded. */
    abstract Runnable showInfoRunnable(AudioItem item);

    /** Reports a failed tag read. */
    abstract Runnable infoErrorRunnable();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager found no saved playlist, so a starting one is built from the album's
            // arrays instead.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandAlbum();
            } else if (action.startsWith(actionPrefix)) {
                playlist = managerPlaylist();
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, rows can show their downloaded state and download and delete start
            // working, so the list is redrawn.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.setCurrentFile("cache_" + albumId);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the next connection, handleSelectionResult ignores download and delete, and
            // rows show no downloaded mark.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        setTitle(titleRes);
        ((TextView) findViewById(R.id.album_title)).setText(titleRes);
        final RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);
        // The list gives up its adapter when it leaves the window: set it again when it is back.
        tracks.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                tracks.setAdapter(adapter);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        // The header cover is loaded at its original size.
        Glide.with(this).load(R.drawable.cover).into(new CoverTarget((ImageView) findViewById(R.id.cover)));

        // Three manager broadcasts under this album's prefix and four cache broadcasts under a
        // fixed prefix all reach the one receiver.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        }
        for (String broadcast : new String[]{"DOWNLOADED", "DELETED", "STATUS_CHANGE", "LOADED"}) {
            filter.addAction("com.example.guccimaneofflinealbums.AudioCache.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the manager's broadcast answering that load
        // can be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // Asks the manager to read playlist_ plus the album id; the answer comes back as a
        // broadcast.
        startService(loadIntent("playlist_" + albumId));
    }

    @Override
    protected void onDestroy() {
        // Bumps lookupId so that a look-up still running cannot deliver to the destroyed activity.
        finishTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * No saved playlist: hands the manager the album's starting playlist and has it expanded from
     * the album's arrays and saved, so that the next opening loads it.
     */
    private void expandAlbum() {
        // Starting playlist named after the album title, using the header cover as its image
        // through an android.resource URI.
        Playlist start = new Playlist(albumId, getString(titleRes));
        start.album = start.title;
        start.image = "android.resource://" + getPackageName() + "/" + R.drawable.cover;
        // Set on the manager before the EXPAND action is sent, with the resource ids, the file
        // name the load used, and a flag to save after expanding.
        setManagerPlaylist(start);
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, managerClass)
                .putExtra(extraPrefix + "FILES_RES_ID", filesRes)
                .putExtra(extraPrefix + "TITLES_RES_ID", titlesRes)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsRes)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesRes)
                .putExtra(extraPrefix + "FILENAME", "playlist_" + albumId)
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
    }

    void showTrackOptions(AudioItem item) {
        SelectionDialog.show(this, item.title, getResources().getStringArray(R.array.track_options),
                selectionListener(item));
    }

    /**
     * Runs the option picked in a track's dialog: 0 track info, 1 download, 2 delete the download.
     */
    void handleSelectionResult(AudioItem item, DialogResult result) {
        // A cancelled dialog changes nothing and skips the redraw.
        if (result.cancelled) {
            return;
        }
        // Index 0 works without the cache. Indexes 1 and 2 are dropped while the service is not
        // bound, and any other index only redraws the list.
        if (result.index == 0) {
            requestTrackInfo(item);
        } else if (cache != null && result.index == 1) {
            cache.download(item.path);
        } else if (cache != null && result.index == 2) {
            cache.deleteCache(item.path);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the progress dialog while the downloaded file's tags are read in the background; a
     * track that is not downloaded shows its own fields.
     */
    void requestTrackInfo(AudioItem item) {
        // Drops any earlier look-up before the progress dialog opens.
        finishTrackInfoRequest();
        showDialog(3);
        // A track that is not downloaded has no file to read, so the subclass's runnable closes
        // dialog 3 and shows the item's own fields.
        if (cache == null || !cache.isCached(item.path)) {
            runOnUiThread(showInfoRunnable(item));
            return;
        }
        final String path = cache.getCachePath(item.path);
        final TrackInfoListener listener = trackInfoListener(item);
        final Runnable error = infoErrorRunnable();
        // Example: lookupId is 4, finishTrackInfoRequest above makes it 5, and this request takes
        // 6; if another request or onDestroy bumps it to 7 before the result arrives, both posted
        // callbacks see 6 != 7 and do nothing.
        final int id = ++lookupId;
        lookup = new Thread(() -> {
            try {
                final TrackInfo info = readTags(path);
                runOnUiThread(() -> {
                    if (id == lookupId) {
                        listener.onTrackInfo(info);
                    }
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    if (id == lookupId) {
                        error.run();
                    }
                });
            }
        });
        lookup.start();
    }

    /**
     * Null when the file has none of the tags.
     */
    private static TrackInfo readTags(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Each key yields null when the file lacks that tag: a file with only an artist tag
            // still returns info, while one with none of the four returns null.
            boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
            return none ? null : info;
        } finally {
            try {
                // Released in finally, so the retriever is freed both on success and when an
                // exception is thrown; a failed release is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stops the running look-up: its result is dropped. */
    void finishTrackInfoRequest() {
        // Any result posted later under the older id now fails its check; the thread itself still
        // runs to its end.
        lookupId++;
        lookup = null;
    }

    /** Puts the info fields into the info dialog's views, if built. */
    void updateTrackInfoViews() {
        if (infoView == null) {
            return;
        }
        // labels[i] names values[i], so info_labels must hold at least nine entries in this same
        // order.
        String[] labels = getResources().getStringArray(R.array.info_labels);
        String[] values = {infoTitle, infoName, infoArtist, infoAlbum, infoYear, infoGenre, infoComment,
                infoDescription, infoPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null and empty values are skipped, so a helper hides a field by setting it to an
            // empty string.
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the last newline; for example, only a title Song and a path /x give two
        // lines: labels[0]: Song and labels[8]: /x.
        infoView.setText(text.toString().trim());
    }

    /** Builds the info dialog's views if not yet built, filled from the fields. */
    void prepareTrackInfoDialog() {
        if (infoView == null) {
            infoView = new TextView(this);
            // 16 density-independent pixels: on a screen of density 2.0 this is 32 pixels on each
            // side.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            infoView.setPadding(padding, padding, padding, padding);
        }
        updateTrackInfoViews();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Progress shown while tags are read; the helpers' removeDialog(3) discards it, so the
        // next showDialog(3) builds a new one.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // The activity keeps dialog 2 after this first build, so later fills reach it only
            // through infoView's text.
            prepareTrackInfoDialog();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(d -> trackInfoShown = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** The header's cover, as Glide loads it. */
    static final class CoverTarget extends RequestBackedTarget<GlideDrawable> {
        private final ImageView view;

        CoverTarget(ImageView view) {
            this.view = view;
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
            view.setImageDrawable(resource);
        }

        @Override
        public void getSize(SizeReadyCallback callback) {
            // SIZE_ORIGINAL asks Glide for the image at its own pixel size, without waiting for
            // the view's layout.
            callback.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            status = row.findViewById(R.id.track_status);
        }
    }

    /** Lists the tracks by title, each marked when it is downloaded. */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = playlist.tracks.get(position);
            holder.title.setText(item.title);
            // Blank until the cache service is bound; the connection's redraw then fills in the
            // marks.
            holder.status.setText(cache != null && cache.isCached(item.path) ? getString(R.string.downloaded) : "");
            // Each bind sets a new listener that captures this row's item, so a recycled row opens
            // the options of the track it now shows.
            holder.itemView.setOnClickListener(v -> showTrackOptions(item));
        }

        @Override
        public int getItemCount() {
            // The list has no rows until a manager broadcast has set the playlist.
            return playlist == null ? 0 : playlist.tracks.size();
        }
    }
}
