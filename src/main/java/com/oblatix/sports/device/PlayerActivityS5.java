/*
 * Plays one camera file from a remote URL in a MediaPlayer drawn on a SurfaceView, with a tagged
 * seek bar, time labels, a hiding control bar and buttons to download, clip or delete the file.
 * onCreate looks up the FileItem by the intent's file id and builds its URL; the player is created
 * only when both fileReady and surfaceReady are set, by whichever of loadFileFromIntent and
 * surfaceCreated sets its flag second. onPrepared starts playback and a self-repeating tick
 * message that moves the seek bar, plus a delayed message that hides the control bar. Downloads
 * are enqueued on a DownloadManager whose callbacks drive a progress dialog, and deletion runs in
 * an AsyncTask that either deletes a local file or sends a request to the device.
 */
package com.oblatix.sports.device;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.common.WindowSizeWatcher;
import com.oblatix.sports.common.WindowSizeWatcher.OnWindowSizeChangedListener;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.DownloadManager.DownloadListener;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.social.eventbus.base.CameraFileDeleteEvent;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.DownloadProgressDialog;
import com.oblatix.sports.widget.LoaderDialog;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.SeekbarWithTag;
import com.oblatix.sports.widget.SeekbarWithTag.OnSeekBarWithTagChangeListener;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.widget.Topbar.OnTopbarClickListener;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;
import com.oblatix.sports.workshop.DownloadActivity.JobState;
import com.geonaute.geyeconnect.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class PlayerActivityS5 extends RootActivity implements OnCompletionListener, OnErrorListener,
        OnPreparedListener, OnVideoSizeChangedListener, Callback, OnClickListener, ResponseListener2,
        OnWindowSizeChangedListener, DownloadListener, OnSeekBarWithTagChangeListener, OnTopbarClickListener {

    /**
     * Job most recently enqueued by showDownloadDialog; the progress dialog's cancel button
     * cancels this job.
     */
    private DownloadJob downloadJob;

    private SurfaceHolder surfaceHolder;

    private DownloadProgressDialog downloadDialog;

    private LoadingDialog loadingDialog;

    /**
     * 顶部设置条
     */
    private Topbar topbar;

    /**
     * 下载按钮
     */
    private ImageView downloadButton;

    private ImageView clipButton;

    /**
     * 删除按钮
     */
    private ImageView deleteButton;

    /**
     * 进度条
     */
    private SeekbarWithTag seekBar;

    /**
     * 播放时间 固定
     */
    private TextView totalTimeView;

    /**
     * 播放时间 变化
     */
    private TextView currentTimeView;

    private RelativeLayout videoFrame;

    protected SurfaceView surfaceView;

    /**
     * Length of the video in whole seconds, rounded up from the player's milliseconds in
     * onPrepared.
     */
    private int duration = 0;

    /**
     * Signalled by onResponse when a reply with id 1281 arrives.
     */
    protected WaitObject waitObject = new WaitObject();

    /**
     * Last result code given to onResponse; volatile so that reads on other threads see the latest
     * write.
     */
    protected volatile int resultCode = 0;

    /**
     * Created in onCreate with this activity as its listener; onDestroy cancels all its jobs and
     * clears it.
     */
    private DownloadManager downloadManager = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Set in onDestroy before the player is released, so that a late onPrepared does nothing.
     */
    private volatile boolean destroyed = false;

    private ImageView playButton = null;

    /**
     * Decor view flags read in onCreate and put back in onDestroy.
     */
    private int systemUiVisibility = 0;

    /**
     * Carries MSG_TICK and MSG_HIDE_CONTROL_BAR; all messages are handled on the main thread by
     * dispatchMessage.
     */
    final protected Handler playerHandler = new PlayerHandler(this);

    /**
     * Together with fileReady, gates createPlayer: the player needs both a surface and a file
     * path.
     */
    private boolean surfaceReady = false;

    private boolean fileReady = false;

    private FileItem fileItem = null;

    private String filePath = null;

    /**
     * Starts as a 16:9 height from computeVideoSize and is replaced by the real video height in
     * onVideoSizeChanged; both sizes are used to fit the surface view.
     */
    private int videoHeight;

    private int videoWidth;

    private SurfaceHolder previewHolder;

    private View mainFrame = null;

    /**
     * Set by the first onPrepared; the clip button does nothing until then.
     */
    private boolean prepared = false;

    private View controlBar = null;

    private static final int MSG_HIDE_CONTROL_BAR = 200;

    private static final int MSG_TICK = 2;

    /**
     * Holds its activity only weakly and drops a message once the activity is gone, so queued
     * ticks do not keep a closed player screen alive.
     */
    private static class PlayerHandler extends WeakHandler<PlayerActivityS5> {

        public PlayerHandler(PlayerActivityS5 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivityS5 activity = get();

            if (activity == null) {
                return;
            }
            activity.dispatchMessage(msg);
        }
    }

    /**
     * MSG_TICK refreshes the position only while playing but always reschedules itself 30 ms
     * later, so the loop runs until onPause removes it; removing pending ticks first keeps at most
     * one in the queue even though onResume and onPrepared both start the loop.
     */
    void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_TICK: {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int current = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(current);
                    // getCurrentPosition is in milliseconds and formatDuration takes seconds, e.g.
                    // 65400 ms becomes 65.
                    currentTimeView.setText(Util.formatDuration(current / 1000));
                }
                playerHandler.removeMessages(MSG_TICK);
                playerHandler.sendEmptyMessageDelayed(MSG_TICK, 30);
            }
                break;
            case MSG_HIDE_CONTROL_BAR:
                // As in PlayerActivity, the bar hides only in landscape; a tap on the video shows it.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    controlBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onAllFinished() {

    }

    /**
     * Does nothing when the application or its device manager is missing; onResume registers this
     * activity and onStop removes it.
     */
    protected void registerListener(ResponseListener2 l) {
        if (app != null && app.deviceManager != null) {
            app.deviceManager.addListener(l);
        }
    }

    protected void unregisterListener(ResponseListener2 l) {
        if (app != null && app.deviceManager != null) {
            app.deviceManager.removeListener(l);
        }
    }

    /**
     * Asks before deleting: a click reporting id 1 deletes the item, id 0 only closes the dialog,
     * and both then post the hide message, which takes effect only in landscape.
     */
    public void confirmDelete(final FileItem item) {
        ConfirmInfoDialog.createConfirmDialog(PlayerActivityS5.this,
                getString(R.string.delete_the_file), getString(R.string.ok), getString(R.string.cancel), true, true,
                null, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0: {

                                ConfirmInfoDialog.dismissDialog(PlayerActivityS5.this);

                                playerHandler.sendEmptyMessage(MSG_HIDE_CONTROL_BAR);
                            }
                                break;
                            case 1: {

                                ConfirmInfoDialog.dismissDialog(PlayerActivityS5.this);

                                deleteFile(item);

                                playerHandler.sendEmptyMessage(MSG_HIDE_CONTROL_BAR);
                            }
                                break;
                        }
                    }
                });
    }

    /**
     * Builds a confirm dialog whose first line shows the phone's free space and whose options are
     * the small thumbnail version, offered only when MediaDatabase.hasThumbVideo is true, and the
     * large file; a click reporting id 0 downloads the large file, id 1 the small one.
     */
    public void showDownloadConfirm(final FileItem fileItem, long largeFileSize, long thumbSize) {
        String freeSpace = String.format(getString(R.string.phone_free_space),
                MediaDatabase.getInstance().formatFileSize(this, MediaDatabase.getAvailableStorage()));
        CharSequence typeInfo;

        // Files up to 1080 lines high with a frame rate up to 60 get the plain message; anything else
        // also shows the cannot-process-video notice.
        if (fileItem.height <= 1080 && fileItem.frameRate <= 60) {
            typeInfo = Util.buildTitleWithSubtitle(this, R.string.download_File_type, freeSpace);
        } else {
            typeInfo = Util.buildTitleWithTwoSubtitles(this, R.string.download_File_type,
                    this.getString(R.string.can_not_process_video), freeSpace);
        }

        // Only the large option is always present; the small option's text is null when there is
        // no thumbnail video.
        final String large = MediaDatabase.getInstance().formatFileSize(this, largeFileSize);

        CharSequence largeFileTitle = Util.buildTitleWithSubtitle(this, R.string.download_largeFile, large);

        ConfirmInfoDialog
                .createConfirmDialog(PlayerActivityS5.this, typeInfo,
                        MediaDatabase.hasThumbVideo(fileItem)
                                ? Util.buildTitleWithSubtitle(this, R.string.download_smallFile,
                                        MediaDatabase.getInstance().formatFileSize(this, thumbSize))
                                : null, largeFileTitle, true, true, null, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case 0: {
                                        ConfirmInfoDialog.dismissDialog(PlayerActivityS5.this);
                                        showDownloadDialog(fileItem, true);
                                    }
                                        break;
                                    case 1: {
                                        ConfirmInfoDialog.dismissDialog(PlayerActivityS5.this);
                                        showDownloadDialog(fileItem, false);
                                    }
                                        break;
                                }
                            }
                        });
    }

    /**
     * Pauses playback, refuses with a toast when the target file is already on the phone, then, if
     * Util.checkSpaceAndWarn passes, shows a progress dialog and enqueues a new DownloadJob.
     */
    private void showDownloadDialog(final FileItem fileItem, boolean largeFile) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayButton();
        }

        // if large or small file exist, not show download dialog;
        String filePath = !largeFile && fileItem.hasThmVideo
                ? MediaDatabase.getLocalFilePath(fileItem.fileId,
                fileItem.fileName,
                fileItem.type,
                fileItem.folderId)
                : MediaDatabase.getLocalMediaPath(fileItem.fileId,
                fileItem.fileName,
                fileItem.type,
                fileItem.folderId);

        File file = new File(filePath);

        if (file.exists() && file.isFile()) {
            ToastUtil.showToast(this, R.string.file_exist);
            return;
        }

        // The size chosen matches the requested version, so the space check and the dialog maximum
        // refer to the file being fetched.
        long fileSize = MediaDatabase.getItemSize(fileItem, largeFile);

        if (Util.checkSpaceAndWarn(this, fileSize)) {
            downloadDialog = new DownloadProgressDialog(this,
                    getResources().getString(R.string.download_to_local),
                    getResources().getString(R.string.cancel),
                    (int) (fileSize >> 10),
                    false,
                    false,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            downloadDialog.dismiss();

                            if (downloadJob != null) {
                                downloadJob.cancel();
                            }
                        }
                    });

            downloadDialog.updateProgressPercent(0, true);
            downloadDialog.show();
            downloadJob = new DownloadJob();
            downloadJob.fileItem = fileItem;
            downloadJob.largeFile = largeFile;
            // Progress and failure come back through onProgress and onError(DownloadJob).
            downloadManager.enqueue(downloadJob);
        }
    }

    @Override
    public boolean onStateChanged(int state) {
        return false;
    }

    @Override
    public boolean onNotify(JSONObject msg) {
        return false;
    }

    /**
     * A negative result code counts as handled and skips the switch; otherwise only id 1281 is
     * acted on, by waking any thread waiting on waitObject, and the method reports false.
     */
    @Override
    public boolean onResponse(final JSONObject json, int id, int resultCode) {
        this.resultCode = resultCode;

        boolean handled = resultCode < 0;
        if (!handled) {
            switch (id) {
                case 1281:
                    Logger.debug("PlayerActivity", "CommandDef.AMBA_DEL_FILE==" + json.toString());

                    waitObject.signal();
                    break;

                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Streams the thumbnail video when the item has one, otherwise the full media file.
     */
    private String buildPlayUri(FileItem fileItem) {
        String filePath;

        if (fileItem.hasThmVideo) {
            filePath = MediaDatabase.getRemoteFileUrl(fileItem.folderId, fileItem.fileName, fileItem.type);
        } else {
            filePath = MediaDatabase.getRemoteMediaUrl(fileItem.folderId, fileItem.fileName, fileItem.type);
        }

        return Uri.parse(filePath).toString();
    }

    /**
     * The orientation argument is not read; the surface is fitted to the current videoWidth and
     * videoHeight.
     */
    private void updateVideoLayout(int orientation) {
        Util.fitSurfaceView(this, surfaceView, videoWidth, videoHeight);
    }

    /**
     * Deletes on a pool thread while a loader dialog is shown: with no item the file named by the
     * intent's data URI is removed from local storage, otherwise request 1281 with the file's path
     * goes to the device with a 2000 ms timeout.
     */
    private void deleteFile(final FileItem item) {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                LoaderDialog.showLoader(PlayerActivityS5.this,
                        DomorApplication.getAppResources().getString(R.string.deleting_file), false, false, null);
                // The player is stopped on the main thread before the background work starts;
                // startPreparing resets it if the deletion fails.
                mediaPlayer.stop();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Integer result;
                // Stays -1 when the local file does not exist or the device sends no reply.
                int value = -1;
                if (item == null) {
                    File file = new File(getIntent().getData().toString()
                            .replace("file://", ""));
                    if (file.exists()) {

                        value = file.delete() ? 0 : -1;
                    }
                    result = value;
                } else {
                    String fileName = MediaDatabase.getFusePath(item.folderId,
                            item.fileName,
                            item.type,
                            true);

                    JSONObject jsonObject = app.deviceManager.sendRequest(
                            1281,
                            fileName,
                            null,
                            null,
                            2000L);
                    if (jsonObject != null) {
                        // optInt returns 0 when "rval" is absent, so such a reply counts as
                        // success.
                        value = jsonObject.optInt("rval");
                    }
                    result = value;
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Void... value) {
                super.onProgressUpdate(value);
            }

            @Override
            protected void onPostExecute(Integer value) {

                LoaderDialog.dismissLoader(PlayerActivityS5.this);

                if (value < 0) {
                    ToastUtil.showToast(PlayerActivityS5.this, R.string.delete_file_error);
                    // The file stays, so it plays again.
                    startPreparing();
                } else {
                    if (item != null) {
                        // Only device files have a database row; a local file instead loses its
                        // MediaStore entry below, matched by its path in the _data column.
                        MediaDatabase.getInstance().deleteFile(item.fileId);
                    }
                    DomorApplication.getInstance().stopCacheTasks();
                    // Subscribers of CameraFileDeleteEvent learn that the file list changed.
                    EventBus.getDefault().post(new CameraFileDeleteEvent());

                    if (item == null) {
                        ContentResolver resolver = getContentResolver();

                        resolver.delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                "_data=?",
                                new String[] {
                                        getIntent().getData().toString().replace("file://", "")
                                });
                    }
                    ToastUtil.showToast(PlayerActivityS5.this, R.string.delete_file_success);
                    // Closes the player, since the file it showed is gone.
                    onBackPressed();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The centre play image is shown exactly when the player is not playing.
     */
    private void updatePlayButton() {
        if (mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 下载当前播放的文件
     */
    private void downloadCurrentFile() {
        // Pauses first so playback does not continue behind the dialog, then reads both version
        // sizes for the confirm dialog.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        updatePlayButton();

        final long largeFileSize = MediaDatabase.getItemSize(fileItem, true);
        final long thumbVideoSize = MediaDatabase.getItemSize(fileItem, false);

        showDownloadConfirm(fileItem, largeFileSize, thumbVideoSize);
    }

    /**
     * 观看一段视频时的回调
     * 
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end of the video closes the player instead of rewinding.
        finish();
    }

    /**
     * Calls the parent directly because onBackPressed in this class calls exitPlayer; going
     * through this.onBackPressed would recurse.
     */
    private void exitPlayer() {
        super.onBackPressed();
    }

    /**
     * 弹出文件不支持或者不存在时的回调 无论是否显示，finish掉该界面
     * 
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        finish();
        return true;
    }

    /**
     * 播放文件配置当前须要的视频宽高
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Reads the size from the player rather than the callback arguments; the surface is
        // refitted to keep the video's aspect ratio.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        Util.fitSurfaceView(this, surfaceView, videoWidth, videoHeight);
    }

    @Override
    protected void onDestroy() {
        // 恢复之前的状态栏状态
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        if (seekBar != null) {
            seekBar.cancel();
        }

        // Set before the player is stopped and released, so an onPrepared callback arriving
        // afterwards does nothing.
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

    @Override
    protected void onResume() {
        super.onResume();
        registerListener(this);
        surfaceView.setKeepScreenOn(true);
        // Restarts the tick loop that onPause removed.
        playerHandler.sendEmptyMessage(MSG_TICK);
    }

    @Override
    protected void onStop() {
        // Matches the registerListener call in onResume.
        unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (!destroyed) {
            if (!prepared) {
                // Marks the first preparation; a later one through startPreparing leaves it set.
                prepared = true;
            }
            player.start();
            // Rounds up to whole seconds: 12001 ms gives (12001 + 999) / 1000 = 13, while 12000 ms
            // gives 12.
            duration = (mediaPlayer.getDuration() + 999) / 1000;
            seekBar.setDuration(duration);
            totalTimeView.setText(Util.formatDuration(duration));
            playerHandler.sendEmptyMessageDelayed(MSG_TICK, 30);
            // The control bar is hidden five seconds after playback starts, in landscape only.
            playerHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, 5000);
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            controlBar.setVisibility(View.VISIBLE);
            updatePlayButton();
        }
    }

    /**
     * Placeholder size until the real video size arrives: a 1080 px wide screen gives 1080 * 9 /
     * 16 = 607.5, truncated to 607.
     */
    private void computeVideoSize() {
        // compute video size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        videoWidth = metrics.widthPixels;
        videoHeight = (int) (videoWidth * 9.0f / 16);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (surfaceView != null) {
            surfaceView.setKeepScreenOn(false);
        }

        // The player may be null after onDestroy or before the surface exists, hence the check.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            updatePlayButton();
        }

        // Stops the tick loop while the screen is not in the foreground.
        playerHandler.removeMessages(MSG_TICK);
    }

    private void onStopCleanup() {
    }

    private void startPreparing() {
        boolean fail = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath.replaceAll("file://", ""));
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            fail = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            fail = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            fail = true;
        } catch (IOException e) {
            e.printStackTrace();
            fail = true;
        }

        if (fail) {
            finish();
        }
    }

    /**
     * Creates the player once and wires every callback to this activity; the display is attached
     * in surfaceChanged, which Android calls after surfaceCreated.
     */
    private void createPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);

            if (filePath != null) {
                // Without a path there is nothing to prepare; loadFileFromIntent sets filePath
                // before it sets fileReady.
                startPreparing();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mediaPlayer != null) {
            // Rebinds the player to the surface each time the surface changes size or format.
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        surfaceReady = true;

        // Creates the player here when the file was loaded first.
        if (fileReady && surfaceReady) {
            createPlayer();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flags are cleared; the player itself is released in onDestroy.
        surfaceHolder = null;
        surfaceReady = false;
    }

    @Override
    public void onWindowSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.debug("PlayerActivity", "w = " + w + ",h = " + h + ",oldW = " + oldw + ",oldH = " + oldh);
        // Skips refitting while there is no surface or the window has zero height.
        if (surfaceHolder != null && h != 0) {
            Util.fitSurfaceView(this, surfaceView, videoWidth, videoHeight);
        }
    }

    private void loadVideoFile() {
        // Hands the stream path to the seek bar.
        seekBar.setVideoFile(filePath);
    }

    /**
     * 进度改变开始时 回调
     */
    @Override
    public void onProgress(final DownloadJob downloadJob) {
        // Marshals progress onto the main thread before touching the dialog.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.updateProgressPercent((int) (downloadJob.downloadedBytes >> 10), true);
                    // Counts as finished only when the totals match and are positive, so a job
                    // that has not yet learned its size does not finish at zero bytes.
                    if (downloadJob.totalBytes == downloadJob.downloadedBytes && downloadJob.totalBytes > 0) {
                        downloadJob.fileItem.status = 1;
                        downloadJob.state = JobState.FINISHEED;
                        downloadDialog.dismiss();
                        // The job is marked finished here, on the progress path; onComplete does
                        // nothing.
                        DomorApplication.getInstance().initialized = true;

                        String title = PlayerActivityS5.this.getString(R.string.download_finish);
                        DownloadManager.createViewDialog(PlayerActivityS5.this, title);
                    }
                }
            }
        });
    }

    @Override
    public void onComplete(DownloadJob downloadJob) {
    }

    @Override
    public void onError(DownloadJob downloadJob) {
        // Closes both the confirm dialog and the progress dialog so none is left open after a
        // failed download.
        ConfirmInfoDialog.dismissDialog(this);
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        exitPlayer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any open confirm dialog is closed and the surface is refitted for the new window shape.
        ConfirmInfoDialog.dismissDialog(this);
        updateVideoLayout(newConfig.orientation);
    }

    @Override
    public void onProgressChanged(SeekbarWithTag seekBar, int progress, boolean fromUser) {
        // Only user drags seek; updates from the tick loop set progress in milliseconds, the unit
        // seekTo takes.
        if (fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onDragStateChanged(SeekbarWithTag seekBar) {
        // Cancels the pending hide so the bar stays up while the user drags.
        playerHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
    }

    @Override
    public void onLeftClick() {
        exitPlayer();
    }

    @Override
    public void onRightClick() {
        // Pauses without leaving the screen, unlike the left button.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        updatePlayButton();
        onStopCleanup();
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by object identity rather than view id.
        if (v == downloadButton) {
            downloadCurrentFile();
        } else if (v == clipButton) {
            // The clip button acts only after the first preparation; it toggles playback, restarts
            // the five-second hide timer and opens ClipCameraVideo for this file.
            if (prepared) {
                playerHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
                playerHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, 5000);

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    playButton.setVisibility(View.GONE);
                }

                // Brings the play image back in line with the player after the direct visibility
                // change above.
                updatePlayButton();

                Intent intent = new Intent(this, ClipCameraVideo.class);
                intent.putExtra("file_id", fileItem.fileId);

                intent.putExtra("album-online", true);

                intent.putExtra("album-edit", false);
                startActivity(intent);
            }

        } else if (v == deleteButton) {
            Logger.debug("PlayerActivity", "mBtnDelete");
            playerHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
            // Keeps the control bar up while the delete dialog is shown.
            confirmDelete(fileItem);
        } else {
            if (playButton == v) {
                // The centre play image resumes playback and hides itself.
                mediaPlayer.start();
                playButton.setVisibility(View.GONE);
                updatePlayButton();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the seek bar, top bar and download manager must exist before
        // loadFileFromIntent uses them, and loadVideoFile needs the filePath it sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_s5);

        // Saved so onDestroy can restore the status bar state.
        systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

        computeVideoSize();

        // The watcher reports size changes to onWindowSizeChanged.
        new WindowSizeWatcher(this, this);
        mainFrame = findViewById(R.id.player_main_frame);

        playButton = (ImageView) findViewById(R.id.image_play);
        playButton.setOnClickListener(this);

        videoFrame = (RelativeLayout) this.findViewById(R.id.video_frame);

        surfaceView = (SurfaceView) this.findViewById(R.id.player_surface);
        // A tap on the video pauses it and shows the control bar with the play image.
        surfaceView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                controlBar.setVisibility(View.VISIBLE);
                updatePlayButton();
            }
        });

        previewHolder = surfaceView.getHolder();
        previewHolder.setFormat(PixelFormat.RGBX_8888);
        // This activity receives the surface callbacks that set surfaceReady and create the
        // player.
        previewHolder.addCallback(this);

        currentTimeView = (TextView) this.findViewById(R.id.current_time);
        totalTimeView = (TextView) this.findViewById(R.id.total_time);

        downloadButton = (ImageView) findViewById(R.id.btn_download);
        clipButton = (ImageView) findViewById(R.id.btn_clip);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setOnTopbarClickListener(this);

        downloadButton.setOnClickListener(this);
        clipButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        seekBar = (SeekbarWithTag) this.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarWithTagChangeListener(this);

        controlBar = findViewById(R.id.control_bar);

        updateVideoLayout(getResources().getConfiguration().orientation);

        downloadManager = new DownloadManager(DomorApplication.getInstance(),
                this);

        loadFileFromIntent();

        loadingDialog = new LoadingDialog(this, true, true);
        // The loading dialog stays up until onPrepared dismisses it.
        loadingDialog.show();

        loadVideoFile();

        // The clip button is hidden on this screen, so its branch in onClick is not reached
        // through it.
        clipButton.setVisibility(View.GONE);
    }

    /**
     * A missing "file_id" extra reads as 0; when no item exists for the id the activity finishes.
     * Otherwise it sets the seek bar tags, stream URL and title, then creates the player if the
     * surface is already ready.
     */
    protected void loadFileFromIntent() {
        long fileId = getIntent().getLongExtra("file_id", 0);

        fileItem = MediaDatabase.getInstance().getFileItem(fileId);

        if (fileItem == null) {
            finish();
            return;
        }

        seekBar.setTags(MediaDatabase.getInstance().getFileTags(
                fileItem.fileId));

        filePath = buildPlayUri(fileItem);

        topbar.setTitle(Util.formatRelativeDate(this, fileItem.dateTaken));

        fileReady = true;

        if (fileReady && surfaceReady) {
            createPlayer();
        }
    }

}
