/*
 * Takes a video URI from the launching intent, resolves it to a file path and byte size, shows a
 * thumbnail, and offers sharing to Instagram, YouTube, Facebook and Twitter. Instagram gets the
 * local file directly. Facebook and Twitter share a YouTube link, so they need a videoId from an
 * earlier upload. The upload path runs from the account picker (request 2) to AuthTask, which
 * fetches a token and shows YoutubeUploadFragment. Then an UploadRequestEvent received through
 * EventBus opens the progress dialog and starts UploadTask. On success the stored videoId and the
 * shareTarget set by the clicked button decide the final share in shareVideoToSocial.
 */
package com.oblatix.sports.video.upload;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.ContextAsyncTask;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.video.youtube.UploadProgressDialogFragment;
import com.oblatix.sports.video.youtube.YoutubeApiUtils;
import com.oblatix.sports.video.youtube.YoutubeUploadFragment;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.LoaderDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.geonaute.geyeconnect.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.model.Video;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Starting a new authTask or uploadTask cancels the previous one, so at most one of each is held,
 * and onDestroy cancels both.
 */
public class PublishVideoActivity extends RootActivity {

    private PublishVideoActivity.AuthTask authTask;
    private YoutubeApiUtils youtubeHelper;
    private UploadTask uploadTask;
    private GoogleAccountCredential credential;
    private UploadProgressDialogFragment uploadProgressDialog;
    private Topbar topbar;
    private TextView youtubeButton;
    private TextView instagramButton;
    /**
     * Taken from the intent data and passed unchanged to the YouTube upload; the activity finishes
     * in onCreate when it is null.
     */
    private Uri videoUri;
    /**
     * Filesystem path used for the thumbnail and the Instagram share; the activity finishes when
     * no path can be resolved.
     */
    private String videoPath = null;
    /**
     * Null until an upload succeeds; once set, the Facebook, Twitter and YouTube buttons skip
     * uploading and go straight to shareVideoToSocial.
     */
    private String videoId = null;
    private ImageView coverImage;
    /**
     * Byte count from the file descriptor; it stays 0 when the descriptor cannot be opened, and it
     * is shown in MB in the mobile-data warning.
     */
    private long videoSize;
    private View twitterButton;
    private View facebookButton;
    /**
     * Captured from the first UploadRequestEvent and reused for a restarted upload and for the
     * Facebook and Twitter share text.
     */
    private String videoTitle;
    private String videoDescription;
    private String accountName;
    /**
     * Set by the click handlers before any flow starts, 1 for YouTube, 2 for Facebook and 3 for
     * Twitter, and read again after the upload finishes.
     */
    private int shareTarget;
    /**
     * Created only when a Facebook dialog is built, so onActivityResult can forward results to the
     * Facebook SDK.
     */
    private CallbackManager callbackManager;

    /**
     * The fragment goes onto the back stack so that UploadTask.onSuccess can remove it with
     * popBackStack after a successful upload.
     */
    private void showYoutubeUploadFragment(String token) {
        YoutubeUploadFragment f = YoutubeUploadFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, f, "YOUTUBE_FRAGMENT_TAG").addToBackStack(null).commit();

    }

    /**
     * Builds an ACTION_SEND intent with the local file and starts it only when the Instagram
     * package is among the resolving activities; an empty resolver list or no match leaves
     * installed false and shows the not-installed toast.
     */
    private void shareToInstagram(String title) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
        if (null != title) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        }

        // Checking resolvers first matters because pinning the intent to a package with no
        // matching activity would make startActivity throw ActivityNotFoundException.
        boolean installed = false;
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                if (resInfo.activityInfo.packageName.equals("com.instagram.android")) {
                    installed = true;
                    break;
                }
            }
            if (installed) {
                shareIntent.setPackage("com.instagram.android");
                startActivity(shareIntent);
            }
        }
        if (!installed) {
            ToastUtil.showToast(this, R.string.instagram_not_install);
        }
    }

    /**
     * Requires the Facebook app. With no videoId the user is asked to upload first, and because
     * shareTarget is already 2, a successful upload continues into the Facebook share.
     */
    private void shareToFacebook() {
        if (Util.isPackageInstalled("com.facebook.katana")) {
            if (TextUtils.isEmpty(videoId)) {
                ConfirmInfoDialog.createConfirmDialogWithStrings(this,
                        getString(R.string.upload_youtube_first),
                        null,
                        getString(R.string.ok),
                        null, true, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only id 1 is handled here, so any other click leaves the dialog as it
                        // is.
                        switch (view.getId()) {
                            case 1: // right button
                                startUploadFlow();
                                ConfirmInfoDialog.dismissDialog(PublishVideoActivity.this);
                                break;
                        }
                    }
                });
            } else {
                shareVideoToSocial();
            }
        } else {
            ToastUtil.showToast(this, R.string.facebook_isnot_installed);
        }
    }

    /**
     * Mirrors shareToFacebook for the Twitter app; shareTarget 3 makes a later successful upload
     * end in the tweet composer.
     */
    private void shareToTwitter() {
        if (Util.isPackageInstalled("com.twitter.android")) {
            if (TextUtils.isEmpty(videoId)) {
                ConfirmInfoDialog.createConfirmDialogWithStrings(this,
                        getString(R.string.upload_youtube_first),
                        null,
                        getString(R.string.ok),
                        null, true, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case 1: // right button
                                startUploadFlow();
                                ConfirmInfoDialog.dismissDialog(PublishVideoActivity.this);
                                break;
                        }
                    }
                });
            } else {
                shareVideoToSocial();
            }
        } else {
            ToastUtil.showToast(this, R.string.twitter_isnot_installed);
        }
    }

    /**
     * With a videoId already present, nothing is uploaded again and the pending share runs at
     * once. Otherwise the account picker opens directly on Wi-Fi or when Util.checkNetworkAndWarn
     * returns false, and in every other case a size warning asks for confirmation first.
     */
    private void startUploadFlow() {
        if (TextUtils.isEmpty(videoId)) {
            if (Util.isWifiConnected(this) || !Util.checkNetworkAndWarn(this, false)) {
                pickAccount();
            } else {
                /** 弹出对话框提示是否继续上传，为了防止用户误入3G流量，弹出提示让用户再次确认 */
                DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                decimalFormat.setMaximumFractionDigits(2);//设置保留位数
                // Bytes to MB, shown with at most two fraction digits in the default locale's
                // format; for example, 3,500,000 bytes gives 3.3378… and is shown as 3.34.
                double sizeInDouble = videoSize / 1024.0 / 1024.0;
                String message = getString(R.string.publish_video_size);
                message += decimalFormat.format(sizeInDouble);
                message += "MB\n";
                message += getString(R.string.upload_video_with_wifi);
                ConfirmInfoDialog.createConfirmDialogWithStrings(this,
                        null,
                        message,
                       getString(R.string.continue_publish),
                        getString(R.string.cancel), true, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case 1: // right button
                                ConfirmInfoDialog.dismissDialog(PublishVideoActivity.this);
                                pickAccount();
                                break;
                            case 0: // left button
                                ConfirmInfoDialog.dismissDialog(PublishVideoActivity.this);
                                break;
                        }
                    }
                });
            }
        } else {
            shareVideoToSocial();
        }
    }

    /**
     * Request code 2 brings the chosen account back to onActivityResult; if no picker activity
     * exists, the exception is only logged and the flow stops there.
     */
    private void pickAccount() {
        try {
            Intent accountPicker = credential.newChooseAccountIntent();
            startActivityForResult(accountPicker, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an account name the picker runs first and comes back here through onActivityResult.
     * Any running AuthTask is cancelled before the new one starts, and the thread-pool executor
     * lets it run alongside other AsyncTasks instead of on the serial default.
     */
    private void startAuthTask() {
        if (TextUtils.isEmpty(accountName)){
            pickAccount();
        } else {
            if (this.authTask != null) {
                this.authTask.cancel(true);
                this.authTask = null;
            }
            this.authTask = new AuthTask(this);
            this.authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    private void shareVideoToSocial() {
        if (this.shareTarget != 1) {
            if (this.shareTarget == 2) {
                callbackManager = CallbackManager.Factory.create();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {}
                    @Override
                    public void onCancel() {}
                    @Override
                    public void onError(FacebookException error) {}
                });
                // When the share dialog cannot show link content, nothing is displayed and no
                // message is given.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://youtu.be/" + videoId))
                            .setContentDescription(videoDescription)
                            .setContentTitle(videoTitle)
                            .build();
                    shareDialog.show(linkContent);
                }
            } else if (this.shareTarget == 3) {
                try {
                    // The tweet text is the title, a newline, then the description; a
                    // MalformedURLException is only logged.
                    new TweetComposer.Builder(this)
                            .text(videoTitle + "\n" + videoDescription)
                            .url(new URL("https://youtu.be/" + videoId))
                            .show();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first, whatever the request code, so
        // a Facebook share result is never missed.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 2) {// 选择一个账号处理
            // An empty account name ends the flow without starting auth.
            if (resultCode == RESULT_OK && data != null) {
                // The picked account name is read from the result extras and must be set on the
                // credential before getToken can run in AuthTask.
                accountName = data.getStringExtra("authAccount");
                if (!TextUtils.isEmpty(accountName)) {
                    credential.setSelectedAccountName(accountName);
                    startAuthTask();
                }
            }
        } else if (requestCode == 4 || requestCode == 3) {//用户处理Google允许弹框
            // Codes 3 and 4 come from handleAuthError and UploadTask.onError; on RESULT_OK
            // authorisation simply restarts, which shows the upload fragment again.
            if (resultCode == RESULT_OK) {
                startAuthTask();
            }
        }
    }

    /**
     * GooglePlayServicesAvailabilityException is a subclass of UserRecoverableAuthException, so it
     * has to be tested first to get the Play services error dialog (code 3) instead of the
     * recovery intent (code 4).
     */
    public void handleAuthError(Exception e) {
        if (e instanceof GooglePlayServicesAvailabilityException) {//处理账号Google play未安装的问题
            int errorCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, PublishVideoActivity.this, 3);
            dialog.show();
        } else if (e instanceof UserRecoverableAuthException) {//处理需要用户授权的问题
            Intent recoveryIntent = ((UserRecoverableAuthException) e).getIntent();
            startActivityForResult(recoveryIntent, 4);
        }
    }

    /**
     * Fetches the OAuth token off the main thread behind a loader dialog and, on success, opens
     * the YouTube upload fragment.
     */
    private class AuthTask extends ContextAsyncTask<Void, Void, String> {

        public AuthTask(Context context) {
            super(context);
        }

        @Override
        protected String executeInBackground(Void... voids) throws Exception {
            return fetchToken();
        }

        @Override
        protected void onCancelledCallback() {
            if (PublishVideoActivity.this.authTask == this) { // only the current task dismisses the loader
                LoaderDialog.dismissLoader(PublishVideoActivity.this);
            }
            super.onCancelledCallback();
        }

        @Override
        protected void onError(Exception exception) {
            // Recoverable errors, including the Play services subclass, go to handleAuthError, and
            // any other failure shows a one-button auth-failure dialog.
            LoaderDialog.dismissLoader(PublishVideoActivity.this);
            if (exception instanceof UserRecoverableAuthException) {
                PublishVideoActivity.this.handleAuthError(exception);
            } else {
                ConfirmInfoDialog.createConfirmDialogWithStrings(PublishVideoActivity.this,
                        getString(R.string.auth_fail),
                        null,
                        getString(R.string.ok),
                        null, true, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmInfoDialog.dismissDialog(PublishVideoActivity.this);
                    }
                });
            }
        }

        @Override
        protected void onSuccess(String token) {
            LoaderDialog.dismissLoader(PublishVideoActivity.this);
            showYoutubeUploadFragment(token);
        }

        protected String fetchToken() throws GoogleAuthException, IOException {
            // getToken blocks on the network, which is why it runs in executeInBackground, and it
            // relies on the account selected in onActivityResult.
            return PublishVideoActivity.this.credential.getToken();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader is cancelable, and cancelling it cancels the task held in authTask, so
            // backing out stops token fetching.
            Dialog loader = LoaderDialog.showLoader(PublishVideoActivity.this, null,
                    true, false, null);
            loader.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PublishVideoActivity.this.authTask.cancel(true);
                }
            });
        }
    }

    /**
     * Keeps its own title and description, shadowing the activity fields, so each upload uses the
     * values it was started with.
     */
    private class UploadTask extends ContextAsyncTask<Void, Void, Video> {

        private String videoTitle;
        private String videoDescription;

        public UploadTask(Context context, String videoTitle, String videoDescription) {
            super(context);

            this.videoTitle = videoTitle;
            this.videoDescription = videoDescription;
        }

        @Override
        protected Video executeInBackground(Void... voids) throws Exception {
            YoutubeApiUtils utils = YoutubeApiUtils.getInstance(PublishVideoActivity.this);
            // Uploads the content URI rather than videoPath through the shared YoutubeApiUtils
            // instance.
            return utils.uploadVideo(videoUri, videoTitle, videoDescription, null, null, null);
        }

        @Override
        protected void onSuccess(Video video) {
            // A non-null video stores the id, closes the progress dialog, pops the upload fragment
            // and continues with the pending share target. A null result means either an
            // interruption, which closes the dialog with a cancelled toast, or some other failure,
            // which only updates the dialog's status.
            if (video != null) {
                videoId = video.getId();
                ToastUtil.showToast(PublishVideoActivity.this, R.string.publish_sucess);
                if (uploadProgressDialog != null) {
                    uploadProgressDialog.dismiss();
                }
                getSupportFragmentManager().popBackStack();
                shareVideoToSocial();
            } else {
                if (uploadProgressDialog != null) {
                    if (YoutubeApiUtils.getInstance(PublishVideoActivity.this).isInterrupted()) {
                        uploadProgressDialog.dismiss();
                        ToastUtil.showToast(PublishVideoActivity.this,R.string.publish_canceled);
                    } else {
                        uploadProgressDialog.updateStatus();
                    }
                }
            }
        }

        @Override
        protected void onError(Exception exception) {
            if (uploadProgressDialog != null) {
                uploadProgressDialog.updateStatus();
            }
            // The progress dialog is updated first in every error case.
            if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                // no recovery intent is started for this case
            } else if (exception instanceof UserRecoverableAuthIOException) {
                UserRecoverableAuthIOException recoverable = (UserRecoverableAuthIOException)exception;
                // Request code 4 sends the user back through onActivityResult, which restarts
                // authorisation rather than the upload itself.
                startActivityForResult(recoverable.getIntent(), 4);
            } else if (exception instanceof GoogleJsonResponseException) {
                GoogleJsonResponseException jsonException = (GoogleJsonResponseException) exception;
                if (null != jsonException.getDetails()) {
                    List<GoogleJsonError.ErrorInfo> errorList = jsonException.getDetails().getErrors();
                    if (null != errorList && errorList.size() != 0) {
                        // Error reasons are joined with spaces and matched by substring, and each
                        // matched category adds one localized line. For example, reasons
                        // invalidTitle and invalidDescription give a two-line message.
                        StringBuilder errorListString = new StringBuilder();
                        for (GoogleJsonError.ErrorInfo error : errorList) {
                            errorListString.append(error.getReason() + " ");
                        }
                        StringBuilder errorMsg = new StringBuilder();
                        if (errorListString.toString().contains("authenticatedUserNotChannel")
                                || errorListString.toString().contains("youtubeSignupRequired")) {
                            errorMsg.append(getString(R.string.youtube_channel_required) + "\n");
                        }
                        if (errorListString.toString().contains("invalidTitle")) {
                            errorMsg.append(getString(R.string.invalid_title) + "\n");
                        }
                        if (errorListString.toString().contains("invalidDescription")) {
                            errorMsg.append(getString(R.string.invalid_desc) + "\n");
                        }
                        ConfirmInfoDialog.createConfirmDialogWithStrings(PublishVideoActivity.this,
                                null,
                                errorMsg.toString(),
                                getString(R.string.ok),
                                null, true, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConfirmInfoDialog.dismissDialog(PublishVideoActivity.this);
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Any running upload is cancelled before a new UploadTask is started on the thread-pool
     * executor.
     */
    public void startUpload(String title, String description) {
        if (this.uploadTask != null) {
            this.uploadTask.cancel(true);
            this.uploadTask = null;
        }
        this.uploadTask = new UploadTask(this, title, description);
        this.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is guarded because greenrobot EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.activity_publish_video);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.share);
        topbar.setLeftImage(R.drawable.btn_login_close_selector);
        topbar.setOnTopbarClickListener(new Topbar.OnTopbarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onRightClick() {

            }
        });
        youtubeButton = (TextView) findViewById(R.id.youtubeBtn);
        instagramButton = (TextView) findViewById(R.id.instagramBtn);
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToInstagram(null);
            }
        });
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTarget = 1;
                startUploadFlow();
            }
        });

        facebookButton = findViewById(R.id.facebookBtn);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 2;
                shareToFacebook();

            }
        });

        twitterButton = findViewById(R.id.twitterBtn);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 3;
                shareToTwitter();
            }
        });

        // With no intent data there is nothing to publish, so the activity finishes and returns
        // before any later step reads videoUri.
        videoUri = getIntent().getData();
        if (videoUri == null) {
            finish();
            return;
        }
        ParcelFileDescriptor pfd = null;
        try {
            // getStatSize reports the byte count for a regular file and -1 otherwise; the finally
            // block closes the descriptor whether or not the size was read.
            pfd = getContentResolver().openFileDescriptor(videoUri, "r");
            videoSize = pfd.getStatSize();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String uriPath = videoUri.toString();
        if (uriPath.startsWith("content://media/")) {
            Cursor cursor = getContentResolver().query(videoUri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        videoPath = cursor.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        } else if (uriPath.startsWith("file:///")) {
            videoPath = Uri.decode(uriPath.replace("file://", ""));
        }
        if (videoPath == null) {
            finish();
            return;
        }
        coverImage = (ImageView) findViewById(R.id.coverImg);

        // ThumbnailUtils returns null when it cannot decode a frame, which leaves the image view
        // empty.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        coverImage.setImageBitmap(bitmap);

        youtubeHelper = YoutubeApiUtils.getInstance(this);
        // The credential comes from the shared helper and must be set here, before any button
        // starts pickAccount or AuthTask.
        credential = youtubeHelper.getCredential();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling both tasks stops events and task callbacks from reaching a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        if (authTask != null) {
            authTask.cancel(true);
            authTask = null;
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        super.onDestroy();
    }

    /**
     * Posted to start an upload; restart marks a retry for the progress dialog that is already
     * showing, and the two-argument constructor sets it to false.
     */
    public static final class UploadRequestEvent {
        final String title;
        final String description;
        final boolean restart;

        public UploadRequestEvent(String title, String description) {
            this(title, description, false);
        }


        public UploadRequestEvent(String title, String description, boolean restart) {
            this.title = title;
            this.description = description;
            this.restart = restart;
        }
    }

    public static final class UploadProgressEvent {
        final int progress;

        public UploadProgressEvent(int progress) {
            this.progress = progress;
        }
    }

    /**
     * greenrobot's onEvent runs on the posting thread, so the dialog update is moved to the main
     * thread first.
     */
    public void onEvent(final UploadProgressEvent event){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadProgressDialog.setProgress(event.progress);
            }
        });
    }

    public void onEvent(UploadRequestEvent event){
        // A showing and resumed progress dialog means this event is a retry. It restarts only when
        // the restart flag is set, using the stored title and description rather than the event's
        // own. In every other case a new non-cancelable dialog is shown, the event's text is
        // stored, and the upload begins.
        if (uploadProgressDialog != null
                && uploadProgressDialog.isDialogShowing()
                && uploadProgressDialog.isDialogResumed()) {
            if (event.restart){
                startUpload(videoTitle, videoDescription);
            }
        } else {
            uploadProgressDialog = new UploadProgressDialogFragment();
            uploadProgressDialog.setCancelable(false);
            uploadProgressDialog.show(getSupportFragmentManager(), "UPLOAD_PROGRESS_TAG");
            videoTitle = event.title;
            videoDescription = event.description;
            startUpload(event.title, event.description);
        }
    }
}
