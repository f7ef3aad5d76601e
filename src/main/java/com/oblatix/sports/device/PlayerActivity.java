/*
 * Plays a single video, either a local media-store item or one streamed from the camera's album,
 * and offers delete, download, share or edit, and a details dialog. onCreate reads the intent
 * extras, and loadFile resolves the item and its path. Once both the file and the surface are
 * ready, initMediaPlayer builds the MediaPlayer and preparePlayer starts asynchronous preparation,
 * after which onPrepared starts playback. One Handler drives a self-renewing progress refresh and
 * a delayed hide of the control bar in landscape. Camera deletes block a background thread in
 * sendCommandAndWait until onResponse stores commandResult and signals waitObject, while downloads
 * run on a DownloadManager that reports back through onProgress, onError and onComplete.
 */
package com.oblatix.sports.device;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.common.WindowSizeWatcher;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.social.eventbus.base.CameraFileDeleteEvent;
import com.oblatix.sports.social.eventbus.base.LocalFileNotifyChangeEvent;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;
import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.DownloadProgressDialog;
import com.oblatix.sports.widget.LoaderDialog;
import com.oblatix.sports.widget.MediaInfoDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.workshop.DownloadActivity;
import com.geonaute.geyeconnect.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PlayerActivity extends RootActivity implements
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
ResponseListener2, WindowSizeWatcher.OnWindowSizeChangedListener, DownloadManager.DownloadListener,
Topbar.OnTopbarClickListener {

    /**
     * Message codes handled by dispatchMessage: one refreshes the seek bar and time labels, the
     * other hides the control bar after the 5000 ms delays that other methods schedule.
     */
    protected static final int MESSAGE_UPDATE_PROGRESS = 2;
    protected static final int MESSAGE_HIDE_CONTROL = 200;

    /**
     * Written by onResponse on the listener's thread and read by sendCommandAndWait on the
     * AsyncTask thread, so it is volatile to make the write visible across threads.
     */
    protected volatile int commandResult = 0;

    private boolean albumEdit = false;
    /**
     * Read inside deleteFile's doInBackground, off the UI thread, which is why it is volatile.
     */
    private volatile boolean onlineAlbum = false;
    private DownloadManager downloadManager = null;
    private SurfaceHolder surfaceHolder, currentHolder;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * Width and height start as a 16:9 guess from computeVideoSize and are replaced by the real
     * size in onVideoSizeChanged. durationMs stays 0 until onPrepared reads the player's duration.
     */
    private int videoWidth, videoHeight, durationMs = 0;
    private View controlBar, playerControl;
    private ImageView btnShare, btnPlay, btnForward, btnDelete;
    private Topbar topbar;
    private DownloadActivity.DownloadJob downloadJob;
    private MediaPlayer mediaPlayer = null;
    /**
     * Set in onDestroy so a late onPrepared callback does not start playback on a torn-down
     * activity.
     */
    private volatile boolean destroyed = false;
    private ImageView playImage = null;
    protected SurfaceView surfaceView;
    /**
     * System UI flags captured in onCreate before any change, so portrait mode and onDestroy can
     * restore them exactly.
     */
    private int savedUiVisibility = 0;
    private RelativeLayout videoFrame;
    /**
     * Shared by downloadFile, which creates it, and the download callbacks, which update or
     * dismiss it.
     */
    private DownloadProgressDialog progressDialog;

    /**
     * Both must be true before initMediaPlayer runs. loadFile sets the first flag and
     * surfaceCreated sets the second, so whichever finishes later creates the player.
     */
    private boolean surfaceReady = false, fileReady = false;
    private FileItem currentFile = null;

    /**
     * Either a decoded file uri for local items or a remote url for camera items. It stays null
     * when a local item's path is not a regular file.
     */
    private String currentPath = null;

    private View mainFrame = null;

    /**
     * Becomes true on the first onPrepared and is never cleared. It gates the play button, so
     * clicks before preparation are ignored.
     */
    private boolean prepared = false;
    /**
     * Forwards handler messages to the activity's dispatchMessage. get() can return null, and in
     * that case the message is dropped instead of touching a gone activity.
     */
    private static class PlayerHandler extends WeakHandler<PlayerActivity>{

        public PlayerHandler(PlayerActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }

    }

    /**
     * Carries both the progress and hide-control messages. Callers remove pending copies before
     * re-sending, so at most one of each stays queued.
     */
    protected final Handler handler = new PlayerHandler(this);

    /**
     * Resolves a content://media/ or file:/// uri to a file path.
     *
     * @param uri
     * @return file path, or null if it cannot be resolved
     */
    private String getPathFromUri(Uri uri) {
        String filePath = null;
        if (uri.toString().startsWith("content://media/")) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // Only the DATA column of the first row is read, and the cursor is closed in the
            // finally block even when moveToFirst finds no row.
            Cursor cursor = getContentResolver().query(uri, filePathColumn,
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else if (uri.toString().startsWith("file:///")) {
            filePath = uri.toString().replace("file://", "");
        }
        return filePath;
    }

    /**
     * Downloads a camera item into the local album, either the full media file or the smaller
     * variant, and shows a cancellable progress dialog. Progress and completion arrive in
     * onProgress, onError and onComplete.
     */
    @SuppressWarnings({ "null", "deprecation" })
    private void downloadFile(FileItem fileItem, boolean downLoadLargeFile) {
        // Playback is paused first so the video does not keep streaming while the dialog is up.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayButton();
        }
        File file = null;
        long itemSize = 0;
        String filepath = null;

        // The large file is chosen when asked for or when the item has no thumbnail video, so such
        // items always get the media path. Otherwise the smaller file path is used.
        if (downLoadLargeFile || !fileItem.hasThmVideo) {
            filepath = MediaDatabase.getLocalMediaPath(
                    fileItem.fileId, fileItem.fileName, fileItem.type, fileItem.folderId);
        } else {
            filepath = MediaDatabase.getLocalFilePath(
                    fileItem.fileId, fileItem.fileName, fileItem.type, fileItem.folderId);
        }
        file = new File(filepath);
        // If a regular file already sits at the target path, only a toast is shown and nothing is
        // queued.
        if (file.exists() && file.isFile()) {
            ToastUtil.showToast(PlayerActivity.this, R.string.file_exist);
        } else {
            itemSize = MediaDatabase.getItemSize(fileItem,
                    downLoadLargeFile);
            // checkSpaceAndWarn decides whether to continue. When it returns false, no dialog or
            // job is created.
            if (Util.checkSpaceAndWarn(this, itemSize)) {
                // Shifting right by 10 divides by 1024, matching the downloadedBytes >> 10 used in
                // onProgress. For example, 5,242,880 gives a maximum of 5120.
                progressDialog = new DownloadProgressDialog(this, getResources()
                        .getString(R.string.download_to_local_album),
                        getResources().getString(R.string.cancel),
                        (int) (itemSize >> 10), false, false,
                        new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog and cancels the job only if one has been
                        // assigned. The job is created just after show(), so the field may still
                        // hold null or an earlier job.
                        progressDialog.dismiss();
                        if (downloadJob != null) {
                            downloadJob.cancel();
                        }
                    }
                });
                progressDialog.show();

                // The job is stored in a field so the cancel listener above can reach it.
                downloadJob = new DownloadActivity.DownloadJob();
                downloadJob.fileItem = fileItem;
                downloadJob.largeFile = downLoadLargeFile;
                downloadManager.enqueue(downloadJob);
            }
        }

    }

    /**
     * Streaming url for a camera item: items with a thumbnail video stream the file url, and the
     * rest stream the media url. The result goes through Uri.parse and back to a string.
     */
    private String getUriString(FileItem fileItem) {
        String filepath = null;
        filepath = fileItem.hasThmVideo ? MediaDatabase
                .getRemoteFileUrl(fileItem.folderId, fileItem.fileName, fileItem.type)
                : MediaDatabase.getRemoteMediaUrl(fileItem.folderId,
                        fileItem.fileName, fileItem.type);
        Uri uri = Uri.parse(filepath);
        return uri.toString();
    }

    /**
     * Landscape hides the status and navigation bars, darkens the background and arms the 5000 ms
     * control hide. Portrait clears those flags, forces the controls visible and uses a white
     * background. Both paths then refit the surface to the current video size.
     */
    @SuppressWarnings("deprecation")
    private void setFullscreen(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Removing first means repeated rotations leave only one pending hide, timed from the
            // latest change.
            handler.removeMessages(MESSAGE_HIDE_CONTROL);
            handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL, 5000);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The navigation-hide flag is OR-ed onto the saved flags, so the flags present at
            // onCreate are kept.
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            mainFrame.setBackgroundResource(R.color.dark_backgroud);
        } else {
            // The controls are shown explicitly because a landscape hide may have left them GONE.
            controlBar.setVisibility(View.VISIBLE);
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            mainFrame.setBackgroundResource(R.color.white);
        }
        Util.fitSurfaceView(this, surfaceView, videoWidth, videoHeight);

    }

    /**
     * Does nothing when there is no app or device manager. A following sendCommandAndWait then
     * gets no response and returns -1 once the wait times out.
     */
    private void sendCommand(int command, String param1, String param2) {
        if (app != null && app.deviceManager != null) {
            app.deviceManager.sendCommand(command, param1, param2);
        }
    }

    /**
     * Builds a file uri for the item's local file and converts "%XX"
     * escapes back to normal chars.
     *
     * @param fileItem
     * @return decoded uri string, or null if the file does not exist
     */
    private String getFileUriString(FileItem fileItem) {
        File file;
        Uri uri = null;
        String filepath = null;
        file = new File(fileItem.path);
        // Only a regular file yields a uri. A directory or a missing path leaves the result null.
        if (file.isFile()) {
            uri = Uri.parse(Uri.fromFile(file).toString());
        }
        if (uri != null) {
            // Uri.fromFile percent-encodes the path and decode reverses it, so
            // "/sdcard/my%20clip.mp4" comes back as "/sdcard/my clip.mp4".
            filepath = Uri.decode(uri.toString());
        }
        return filepath;
    }

    /**
     * Deletes a file after the user confirms. The loader and player stop run on the UI thread, the
     * delete runs on a pool thread, and the result comes back to the UI thread, where a negative
     * result means failure.
     */
    private void deleteFile(final FileItem fileItem) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                LoaderDialog.showLoader(
                        PlayerActivity.this,
                        DomorApplication.getAppResources()
                        .getString(R.string.deleting_file), false,
                        false, null);
                // Playback stops before deletion begins. On failure, onPostExecute has to prepare
                // the player again.
                mediaPlayer.stop();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Integer result = 0;
                // A null item falls back to the path in the launching intent's data. A missing
                // file or a failed delete yields -1.
                if (fileItem == null) {
                    String localPath = getIntent().getData().toString()
                            .replace("file://", "");
                    File file = new File(localPath);
                    if (file.exists()) {
                        boolean isSuccess = file.delete();
                        if (!isSuccess) {
                            result = -1;
                        }
                    } else {
                        result = -1;
                    }
                } else {
                    // Camera items are deleted on the device first. Only if the device accepts
                    // does the local database entry go away, cache tasks stop and listeners get a
                    // CameraFileDeleteEvent.
                    if (onlineAlbum) {
                        String path = MediaDatabase.getFusePath(
                                fileItem.folderId, fileItem.fileName, fileItem.type, true);
                        // 1281: delete file command on the camera
                        result = sendCommandAndWait(
                                1281, path, null);
                        // A timeout or a device error returns early, so the database entry is
                        // kept.
                        if (result < 0) {
                            return result;
                        }
                        MediaDatabase.getInstance()
                        .deleteFile(fileItem.fileId);
                        DomorApplication.getInstance().stopCacheTasks();
                        EventBus.getDefault().post(
                                new CameraFileDeleteEvent());
                    } else {
                        // Local items remove the file and the media-store row, then post a
                        // LocalFileNotifyChangeEvent. This branch leaves result at 0.
                        File file = new File(fileItem.path);
                        file.delete();
                        MediaDatabase.getInstance().deleteMediaStoreItem(
                                fileItem.fileId);
                        EventBus.getDefault().post(new LocalFileNotifyChangeEvent());
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Integer result) {
                LoaderDialog.dismissLoader(PlayerActivity.this);
                // preparePlayer resets the stopped player before setting the source again, so
                // playback can resume after a failed delete.
                if (result < 0) {
                    ToastUtil.showToast(PlayerActivity.this,
                            R.string.delete_file_error);
                    // The file stays, so it plays again.
                    preparePlayer();
                } else {

                    // For a local item outside album-edit mode, the application's initialized flag
                    // is set to true.
                    if (!onlineAlbum && !albumEdit) {
                        DomorApplication.getInstance().initialized = true;
                    }

                    // When the file came from the intent's data, its MediaStore video row is also
                    // removed by matching the DATA column against the path.
                    if (fileItem == null) {
                        ContentResolver resolver = getContentResolver();
                        resolver.delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?",
                                new String[] { getIntent().getData()
                                        .toString().replace("file://", "") });
                    }
                    ToastUtil.showToast(PlayerActivity.this,
                            R.string.delete_file_success);
                    // Leaving goes through onBackPressed, which calls exitPlayer.
                    PlayerActivity.this.onBackPressed();
                }
            }
        };
        // The thread pool executor lets the delete run in parallel with other AsyncTasks instead
        // of waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a device command and blocks the calling thread until onResponse signals or the wait
     * times out. It must not run on the UI thread, and it returns -1 on timeout or else the error
     * code onResponse stored.
     */
    public int sendCommandAndWait(int command, String param1, String param2) {
        int result;
        sendCommand(command, param1, param2);
        // commandResult is read only after the wait, since onResponse writes it before signaling.
        boolean signaled = waitObject.await(10000);
        result = commandResult;
        if (!signaled) {
            return -1;
        }
        return result;
    }

    /**
     * Signaled only by onResponse for command 1281 and awaited by sendCommandAndWait.
     */
    protected WaitObject waitObject = new WaitObject();

    /**
     * Sets the play or pause icon from the player's current state, so callers invoke it after each
     * start or pause.
     */
    private void updatePlayButton() {
        if (mediaPlayer.isPlaying()) {
            btnPlay.setImageResource(R.drawable.btn_pause);
        } else {
            btnPlay.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * For camera items the share button acts as download: it pauses playback and offers both file
     * sizes. For local items it pauses and opens the publish screen in album-edit mode, or the
     * clip editor otherwise, and then finishes this activity.
     */
    private void shareCurrentFile() {
        if (onlineAlbum) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            updatePlayButton();
            long smallSize = MediaDatabase.getItemSize(
                    currentFile, false);
            long bigSize = MediaDatabase.getItemSize(currentFile,
                    true);
            confirmDownload(currentFile, bigSize, smallSize);
        } else {
            Uri uri = getCurrentUri();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            updatePlayButton();

            final Intent intent = new Intent(this, LocalVideoClipActivity.class);
            // Album-edit mode switches the target to PublishVideoActivity and finishes without
            // needing currentFile.
            if (albumEdit) {
                intent.setClass(this, PublishVideoActivity.class);
                intent.setData(uri);
                startActivity(intent);
                finish();
            } else if (currentFile != null) {
                Logger.debug("PlayerActivity", "uri = " + uri);
                intent.setData(uri);
                intent.putExtra("album-edit", albumEdit);
                startActivity(intent);
                finish();
            }
        }

    }

    /**
     * Calls the superclass directly, because this class overrides onBackPressed to call this
     * method and routing through it again would recurse.
     */
    private void exitPlayer() {
        super.onBackPressed();
    }

    @Override
    public void onAllFinished() {
    }

    /**
     * Refits the surface to the current video size whenever the window size changes.
     */
    @Override
    public void onWindowSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.debug("PlayerActivity", "w = " + w + ",h = " + h + ",oldW = "
                + oldw + ",oldH = " + oldh);
        // Skipped while no surface exists or the new height is 0, when there is nothing to fit.
        if (currentHolder == null || h == 0) {
            return;
        }
        Util.fitSurfaceView(PlayerActivity.this, surfaceView, videoWidth,
                videoHeight);

    }

    /**
     * Runs on the UI thread for each handler message. The progress case re-arms itself every 1000
     * ms, and the hide case acts only in landscape.
     */
    @SuppressLint("NewApi")
    void dispatchMessage(Message msg) {
        switch (msg.what) {
        case MESSAGE_UPDATE_PROGRESS:
            if (mediaPlayer != null) {
                // The views change only while playing, so a paused video keeps its last position
                // shown while the timer keeps ticking.
                if (mediaPlayer.isPlaying()) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    currentTimeView.setText(Util.formatTimeWithPattern(
                            currentPosition, "HH:mm:ss"));
                    totalTimeView.setText(Util.formatTimeWithPattern(
                            durationMs, "HH:mm:ss"));
                }
            }
            // Removing before re-posting keeps a single pending refresh, even though onResume,
            // onPrepared and toggleControls also post one.
            handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
            handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, 1000);
            break;
        case MESSAGE_HIDE_CONTROL:
            // The orientation is checked when the message runs, because a rotation to portrait may
            // have happened after it was queued.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                controlBar.setVisibility(View.GONE);
            }
            break;
        }

    }

    protected void registerListener(ResponseListener2 listener) {
        if (app != null && app.deviceManager != null) {
            app.deviceManager.addListener(listener);
        }
    }

    /**
     * Asks before deleting. Button id 1 starts deleteFile, id 0 only closes the dialog, and both
     * re-queue a control hide, since the delete button had cancelled it.
     */
    public void confirmDelete(final FileItem fileItem) {
        ConfirmInfoDialog.createConfirmDialog(this, getString(R.string.delete_the_file),
                getString(R.string.ok), getString(R.string.cancel), true, true, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case 0:
                    ConfirmInfoDialog.dismissDialog(PlayerActivity.this);
                    handler.sendEmptyMessage(MESSAGE_HIDE_CONTROL);
                    break;
                case 1:

                    ConfirmInfoDialog.dismissDialog(PlayerActivity.this);
                    deleteFile(fileItem);
                    handler.sendEmptyMessage(MESSAGE_HIDE_CONTROL);
                    break;

                default:
                    break;
                }
            }
        });



    }

    /**
     * Shows the phone's free space and the sizes of the small and large variants, and adds a
     * warning line when the clip is taller than 1080 or faster than 60 fps. For example, 1080 at
     * 120 fps gets the warning.
     */
    public void confirmDownload(final FileItem fileItem, long bigFileSize, long smallFileSize) {

        String freeSpace = String
                .format(getString(R.string.phone_free_space), MediaDatabase
                        .getInstance().formatFileSize(this, MediaDatabase.getAvailableStorage()));

        CharSequence tipsInfo = null;
        if (fileItem.height <= 1080
                && fileItem.frameRate <= 60) {
            tipsInfo = Util.buildTitleWithSubtitle(this,
                    R.string.download_File_type, freeSpace);
        } else {
            tipsInfo = Util.buildTitleWithTwoSubtitles(this,
                    R.string.download_File_type,
                    getString(R.string.can_not_process_video), freeSpace);
        }
        CharSequence bigFileTitle = null, smallFileTitle = null;
        smallFileTitle = Util.buildTitleWithSubtitle(this,
                R.string.download_smallFile, MediaDatabase.getInstance()
                        .formatFileSize(this, smallFileSize));
        bigFileTitle = Util.buildTitleWithSubtitle(this,
                R.string.download_largeFile, MediaDatabase.getInstance()
                        .formatFileSize(this, bigFileSize));
        ConfirmInfoDialog.createConfirmDialog(PlayerActivity.this, tipsInfo, smallFileTitle,
                bigFileTitle, true,
                true, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Button id 0 downloads the large file and id 1 the small one. Any other
                        // id is ignored and the dialog stays open.
                        switch (v.getId()) {
                        case 0:
                            ConfirmInfoDialog.dismissDialog(PlayerActivity.this);
                            downloadFile(fileItem, true);
                            break;
                        case 1:
                            ConfirmInfoDialog.dismissDialog(PlayerActivity.this);
                            downloadFile(fileItem, false);
                            break;

                        default:
                            break;
                        }
                    }
                });

    }

    /**
     * Download progress callback. The dialog is updated in KiB on the UI thread, and the job is
     * treated as finished when the byte counts meet.
     */
    @Override
    public void onProgress(final DownloadActivity.DownloadJob job) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // runOnUiThread is used because the callback may come from a download thread, and
            // dialogs may only be touched on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog
                            .updateProgressPercent(
                                    (int) (job.downloadedBytes >> 10),
                                    true);
                    // The totalBytes > 0 check stops an unsized job, where 0 == 0, from being
                    // reported as finished before any data arrives.
                    if (job.totalBytes == job.downloadedBytes
                            && job.totalBytes > 0) {
                        job.fileItem.status = 1;
                        job.state = DownloadActivity.JobState.FINISHEED;
                        progressDialog.dismiss();
                        DomorApplication.getInstance().initialized =
                                true;

                        String info = getString(R.string.download_finish);
                        DownloadManager.createViewDialog(
                                PlayerActivity.this, info);
                    }

                }
            });
        }

    }

    @Override
    public boolean onStateChanged(int state) {
        return false;
    }

    @Override
    public boolean onNotify(JSONObject json) {
        return false;
    }

    /**
     * Stores the error code for sendCommandAndWait, then returns true when error is negative and
     * false otherwise.
     */
    @Override
    public boolean onResponse(JSONObject json, int id, int error) {
        boolean result = true;
        commandResult = error;
        // A negative error does not signal waitObject, so a waiting sendCommandAndWait returns -1
        // after its timeout instead of this code.
        if (error < 0) {
            result = true;
        } else {
            switch (id) {
            // Only the delete-file response, id 1281, releases the waiter. Other ids record
            // commandResult without signaling.
            case 1281:
                Logger.debug("PlayerActivity",
                        "CommandDef.AMBA_DEL_FILE==" + json.toString());
                waitObject.signal();
                break;
            }
            result = false;
        }
        return result;
    }

    protected void unregisterListener(ResponseListener2 listener) {
        if (app != null && app.deviceManager != null) {
            app.deviceManager.removeListener(listener);
        }

    }

    /**
     * On a failed download, both any open confirm dialog and the progress dialog are closed.
     */
    @Override
    public void onError(DownloadActivity.DownloadJob job) {
        ConfirmInfoDialog.dismissDialog(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onComplete(DownloadActivity.DownloadJob job) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Tapping the video shows hidden controls, restarts progress refresh and arms a 5000 ms hide.
     * A tap on visible controls hides them only in landscape, so portrait keeps them on screen.
     */
    void toggleControls() {
        int visibility = controlBar.getVisibility();
        if (visibility == View.GONE) {
            mediaPlayer.getDuration();
            controlBar.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, 1000);
            handler.removeMessages(MESSAGE_HIDE_CONTROL);
            handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL, 5000);
        } else if (visibility == View.VISIBLE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                controlBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the item by the file_id extra in the camera or the media-store table and finishes
     * the activity if it is missing. It then sets the title and path and starts the player if the
     * surface already exists.
     */
    protected void loadFile() {
        if (onlineAlbum) {
            // A missing extra becomes id 0, which goes to the same lookup. A null result ends the
            // activity.
            currentFile = MediaDatabase.getInstance().getFileItem(
                    getIntent().getLongExtra("file_id", 0));
            if (currentFile == null) {
                finish();
                return;
            }
            currentPath = getUriString(currentFile);
        } else {
            currentFile = MediaDatabase.getInstance().getMediaStoreItem(
                    getIntent().getLongExtra("file_id", 0));
            if (currentFile == null) {
                finish();
                return;
            }
            currentPath = getFileUriString(currentFile);
        }
        // The title is the item's capture date in relative form.
        topbar.setTitle(Util.formatRelativeDate(this, currentFile.dateTaken));
        fileReady = true;
        // fileReady is now true, so this starts the player only if surfaceCreated has already run.
        // Otherwise surfaceCreated does it later.
        if (fileReady && surfaceReady) {
            initMediaPlayer();
        }
    }

    @Override
    public void onLeftClick() {
        exitPlayer();
    }

    /**
     * The info button pauses playback and refreshes the icon before opening the details dialog.
     */
    @Override
    public void onRightClick() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        updatePlayButton();
        showFileInfo();
    }

    /**
     * Collects date, duration and size from the MediaStore row matching the file's path, and
     * resolution and frame rate from LibVideoEditor, then shows them in MediaInfoDialog.
     */
    @SuppressLint("SimpleDateFormat")
    private void showFileInfo() {
        // Camera items get no dialog. The button that calls this is added in onCreate only for
        // local items outside album-edit.
        if (!onlineAlbum) {
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
                    Locale.getDefault());
            final SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm", Locale.getDefault());
            // Only the duration formatter uses GMT+0, so a duration of 3,723,000 ms formats as
            // "01:02:03" regardless of zone. The capture date uses the default zone.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            String path = getPathFromUri(getCurrentUri());
            String resolution = "";
            String fps = "0";
            long fileSize = 0;
            String date = "";
            String time = "";

            // The row is matched by its DATA path, and only DATE_TAKEN, DURATION and SIZE are
            // read.
            Cursor cursor = app.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION,
                            MediaStore.Video.Media.SIZE }, MediaStore.MediaColumns.DATA
                    + " =? ", new String[] { path }, null);

            if (cursor != null) {
                try {
                    boolean notFound = true;
                    if (cursor.moveToNext()) {
                        notFound = false;
                    }
                    // No matching row, or a null cursor below, throws a RuntimeException out of
                    // this method instead of showing partial data.
                    if (notFound) {
                        throw new RuntimeException("cannot find data for: ");
                    }
                    final long dateTaken = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    date = dateFormat.format(new Date(dateTaken));
                    final long duration = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.Media.DURATION));
                    time = timeFormat.format(new Date(duration));
                    fileSize = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.Media.SIZE));
                } finally {
                    cursor.close();
                }
            } else {
                throw new RuntimeException("cannot get cursor for: ");
            }

            // A handle of 0 means the file could not be opened. Resolution then stays empty and
            // fps stays "0".
            final int handle = LibVideoEditor.openInputFile(path, 0);
            if (handle != 0) {
                final int videoWidth = LibVideoEditor.getVideoWidth(handle);
                final int videoHeight = LibVideoEditor.getVideoHeight(handle);
                final int videoFrameRate = LibVideoEditor
                        .getVideoFrameRate(handle);
                fps = String.valueOf(videoFrameRate);
                Logger.debug("PlayerActivity", "frame rate = " + videoFrameRate);
                // Resolution is filled only when both sides are nonzero. For example, 1920 and
                // 1080 give "1920x1080".
                if (videoWidth != 0 && videoHeight != 0) {
                    resolution = String.valueOf(videoWidth) + "x"
                            + String.valueOf(videoHeight);
                }
                LibVideoEditor.closeInputFile(handle);
            }
            MediaInfoDialog.showMediaInfo(this, 0, date, time, resolution,
                    fps, "", fileSize, 0.0, 0.0, null);
        }
    }

    /**
     * Builds the uri from the current item's local file path.
     */
    private Uri getCurrentUri() {
        return Uri.parse(getFileUriString(currentFile));
    }

    /**
     * The back key and the topbar's left button both exit through exitPlayer.
     */
    @Override
    public void onBackPressed() {
        exitPlayer();
    }

    /**
     * The play button toggles only once prepared and restarts the hide timer. The delete button
     * cancels the hide while the confirm dialog is open. The center play image starts playback
     * directly.
     */
    @Override
    public void onClick(View v) {
        if (v == btnShare) {
            shareCurrentFile();
        } else if (v == btnPlay) {
            if (prepared) {
                handler.removeMessages(MESSAGE_HIDE_CONTROL);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL, 5000);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // The large play overlay appears while paused and is hidden on start,
                    // alongside the control-bar icon update.
                    playImage.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    playImage.setVisibility(View.GONE);
                }
                updatePlayButton();
            }
        } else if (v == btnForward) {
            // the forward button is hidden and has no action
        } else if (v == btnDelete) {
            Logger.debug("PlayerActivity", "mBtnDelete");
            handler.removeMessages(MESSAGE_HIDE_CONTROL);
            confirmDelete(currentFile);
        } else if (playImage == v) {
            mediaPlayer.start();
            playImage.setVisibility(View.GONE);
            updatePlayButton();
        }

    }

    /**
     * The activity closes as soon as playback reaches the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    /**
     * Dialogs are closed on rotation, then fullscreen state and the surface fit are reapplied for
     * the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConfirmInfoDialog.dismissDialog(this);
        setFullscreen(newConfig.orientation);
    }

    /**
     * Binds views and listeners, then ends with loadFile. Player creation waits for both loadFile
     * and surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        // Captured before setFullscreen changes anything, so this is the baseline that gets
        // restored.
        savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // Gives the surface a 16:9 size to fit until the real video size is reported.
        computeVideoSize();
        new WindowSizeWatcher(this, this);
        final Intent intent = getIntent();
        mainFrame = findViewById(R.id.player_main_frame);
        onlineAlbum = intent.getBooleanExtra("album-online", false);
        playImage = (ImageView) findViewById(R.id.image_play);
        playImage.setOnClickListener(this);
        videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });
        // The RGBX_8888 format and the callback registration must come before the surface is
        // created, since surfaceCreated drives player setup.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        surfaceHolder.addCallback(this);
        // SCREEN_ORIENTATION_SENSOR lets the screen follow the device's rotation, which drives the
        // landscape and portrait changes in setFullscreen.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        controlBar = findViewById(R.id.control_bar);
        playerControl = findViewById(R.id.player_control);
        currentTimeView = (TextView) findViewById(R.id.current_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);
        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnPlay = (ImageView) findViewById(R.id.btn_play);
        btnForward = (ImageView) findViewById(R.id.btn_forward);
        btnDelete = (ImageView) findViewById(R.id.btn_delete);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setOnTopbarClickListener(this);
        btnShare.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        // The initial orientation's fullscreen state is applied before any file is loaded.
        int orientation = getResources().getConfiguration().orientation;
        setFullscreen(orientation);
        albumEdit = intent.getBooleanExtra("album-edit", false);
        downloadManager = new DownloadManager(
                DomorApplication.getInstance(), this);
        // The forward button is always hidden, matching its empty click branch.
        btnForward.setVisibility(View.GONE);
        // Camera items show a download icon on the share button. Local items show share, plus an
        // info button when not in album-edit mode.
        if (onlineAlbum) {
            btnShare.setImageResource(R.drawable.btn_download);
        } else {
            if (!albumEdit) {
                topbar.setRightImage(R.drawable.btn_info);
            }
            btnShare.setImageResource(R.drawable.btn_share);
        }

        // This runs last because loadFile uses topbar and may finish the activity.
        loadFile();
    }

    /**
     * Restores the system UI, flags the activity destroyed, cancels queued downloads and releases
     * the player before calling the superclass.
     */
    @Override
    protected void onDestroy() {
        getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
        destroyed = true;
        downloadManager.cancelAll();
        downloadManager = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Any playback error closes the activity. Returning true marks the error as handled, so
     * MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        return true;
    }

    /**
     * Stops keeping the screen on, pauses playback and stops the progress timer. onResume restarts
     * the timer but not playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (surfaceView != null) {
            surfaceView.setKeepScreenOn(false);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            updatePlayButton();
        }
        handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    }

    /**
     * Starts playback once preparation finishes, unless the activity was destroyed. It also sets
     * the seek range to the duration and schedules the first progress refresh and the control
     * hide.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        if (destroyed) {
            return;
        } else if (!prepared) {
            prepared = true;
        }
        player.start();
        // The duration is in milliseconds, so seek bar positions map one to one onto seekTo
        // values.
        durationMs = mediaPlayer.getDuration();
        seekBar.setMax(durationMs);
        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, 1000);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL, 5000);
        updatePlayButton();
    }

    /**
     * Only user drags seek, so the setProgress calls in dispatchMessage do not loop back into
     * seeking.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Registers for device responses, keeps the screen on, shows the controls in portrait and
     * starts the progress loop right away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerListener(this);
        surfaceView.setKeepScreenOn(true);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            controlBar.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
    }

    /**
     * The control bar stays up while the user drags the seek bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeMessages(MESSAGE_HIDE_CONTROL);
    }

    /**
     * Unregisters the response listener, pairing with the registration in onResume.
     */
    @Override
    protected void onStop() {
        unregisterListener(this);
        super.onStop();
    }

    /**
     * Re-arms the 5000 ms hide once the drag ends.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL, 5000);
    }

    /**
     * The actual video size replaces the 16:9 guess, and the surface is refit so the picture keeps
     * its aspect.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        Util.fitSurfaceView(PlayerActivity.this, surfaceView, videoWidth, videoHeight);
    }

    /**
     * Each surface change rebinds the player's display to the new holder.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    /**
     * Sets a 16:9 box at full screen width. For example, 1080 px wide gives a height of 9720 / 16
     * = 607.5, which truncates to 607.
     */
    private void computeVideoSize() {
		videoWidth = getResources().getDisplayMetrics().widthPixels;
		videoHeight = (int) ((videoWidth * 9.0f) / 16.0f);
    }

    /**
     * Records the surface and starts the player if loadFile has already set fileReady.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        currentHolder = holder;
        surfaceReady = true;
        if (fileReady && surfaceReady) {
            initMediaPlayer();
        }
    }

    /**
     * Clearing the flags here lets a recreated surface pass the readiness check again in
     * surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        currentHolder = null;
        surfaceReady = false;
    }

    /**
     * Creates and wires the player once, with this activity as its prepared, size, completion and
     * error listener. Preparation starts only when a path is known.
     */
    private void initMediaPlayer() {
        // A recreated surface calls this again, so an existing player is kept and surfaceChanged
        // rebinds its display.
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        // When currentPath is null the player is created but never prepared, so nothing plays.
        if (currentPath != null) {
            preparePlayer();
        }
    }

    /**
     * Resets the player, sets the source and starts async preparation. Any exception from these
     * calls finishes the activity.
     */
    private void preparePlayer() {
        boolean error = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(currentPath.replaceAll("file://", ""));
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            error = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            error = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            error = true;
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        if (error) {
            finish();
        }
    }

}
