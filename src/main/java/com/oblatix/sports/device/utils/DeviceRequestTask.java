/*
 * Runs one device request or a list of them on AsyncTask's thread pool and hands the JSON replies
 * to a ResponseListener. A caller builds the task with a single DeviceInfo (optionally with a
 * timeout) or with a list, then calls start. On the UI thread, onPreExecute may show a
 * LoadingDialog. doInBackground sends each request through the application's deviceManager, cast
 * to SyncDeviceConnection. onPostExecute then dismisses the dialog and calls onResponse. The
 * activity is held weakly and checked before each listener call, so a finishing or collected
 * activity silences the listener, and every listener call synchronizes on the listener object.
 */
package com.oblatix.sports.device.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.SyncDeviceConnection;
import com.oblatix.sports.device.data.DeviceInfo;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class DeviceRequestTask extends AsyncTask {

    /**
     * Held weakly so a running request does not keep the activity alive; isActivityGone reads it
     * before any listener call.
     */
    protected WeakReference<Activity> activityRef;
    private boolean showLoading;
    private LoadingDialog loadingDialog;
    private String loadingText;
    private ResponseListener listener;
    private DeviceInfo request;
    /**
     * When this list is non-null and non-empty it takes priority, and request is used only
     * otherwise.
     */
    private ArrayList<DeviceInfo> requests;
    /**
     * -1 means no timeout was given, so the single-request path calls sendRequest without one;
     * only the six-argument constructor changes it, and any other value, including 0, is passed on
     * unchanged.
     */
    private long requestTimeout = -1;

    /**
     * Constructors without a showLoading argument leave it false, so no dialog appears.
     */
    public DeviceRequestTask(Activity activity, DeviceInfo request,
                             ResponseListener listener) {
        this.listener = listener;
        this.request = request;
        activityRef = new WeakReference<Activity>(activity);
    }

    public DeviceRequestTask(Activity activity, DeviceInfo request,
                             boolean showLoading, String text,
                             ResponseListener listener) {
        this.listener = listener;
        this.request = request;
        this.loadingText = text;
        activityRef = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
    }

    public DeviceRequestTask(Activity activity, DeviceInfo request,
                             boolean showLoading, String text,
                             ResponseListener listener, long requestTimeout) {
        this.requestTimeout = requestTimeout;
        this.listener = listener;
        this.request = request;
        this.loadingText = text;
        activityRef = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
    }

    public DeviceRequestTask(Activity activity,
                             ArrayList<DeviceInfo> requests,
                             ResponseListener listener) {
        this.listener = listener;
        this.requests = requests;
        activityRef = new WeakReference<Activity>(activity);
    }

    public DeviceRequestTask(Activity activity,
                             ArrayList<DeviceInfo> requests,
                             boolean showLoading, String text,
                             ResponseListener listener) {
        this.listener = listener;
        this.requests = requests;
        this.loadingText = text;
        activityRef = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
    }

    /**
     * True when the reference is null or cleared, or the activity is finishing.
     */
    private boolean isActivityGone() {
        return activityRef == null || activityRef.get() == null || (
                (activityRef.get() instanceof Activity) && activityRef
                        .get().isFinishing());
    }

    /**
     * Runs on the worker thread through doInBackground; its return value becomes the argument of
     * onPostExecute.
     */
    protected JSONObject requestData(Void... params) {
        JSONObject result = null;
        // Requests go out in order. They stop early when the device manager is missing, the
        // activity is gone, or the listener returns true. The last response is the one that
        // reaches onResponse.
        if (requests != null && requests.size() > 0) {
            for (int i = 0; i < requests.size(); i++) {
                // Checked on every pass, so a manager that becomes null midway ends the loop,
                // keeping the previous result.
                if (DomorApplication.getInstance().deviceManager == null) {
                    break;
                }

                result = ((SyncDeviceConnection) DomorApplication
                        .getInstance().deviceManager)
                        .sendRequest(requests.get(i));
                // Checked after sending, so the current request has already gone out but its reply
                // is not given to onResult.
                if (isActivityGone()) {
                    break;
                }
                // 监听器返回true时停止后续请求
                boolean stopRest = false;
                // Listener callbacks made here run on the worker thread, unlike onResponse.
                if (listener != null) {
                    synchronized (listener) {
                        stopRest = listener
                                .onResult(requests.get(i).getMsgId(), result);
                    }
                }
                if (stopRest) {
                    break;
                }
            }
        } else if (request != null) {
            if (DomorApplication.getInstance().deviceManager == null) {
                // Result is still null here, so the listener gets neither onResult nor
                // onNoResponse, and onResponse later receives null.
                return result;
            }
            Logger.debug("RequestAsyncTask",
                         "MSG_ID=" + request.getMsgId());
            if (requestTimeout != -1) {
                result = ((SyncDeviceConnection) DomorApplication
                        .getInstance().deviceManager)
                        .sendRequest(request, requestTimeout);
            } else {

                result = ((SyncDeviceConnection) DomorApplication
                        .getInstance().deviceManager)
                        .sendRequest(request);
            }


            if (isActivityGone()) {
                // Returning null means deliverResult also finds the activity gone and skips
                // onResponse.
                return null;
            } else {


                if (listener != null) {
                    synchronized (listener) {
                        // A null response calls onNoResponse rather than onResult.
                        if (result == null) {
                            listener.onNoResponse();
                        } else {
                            listener.onResult(request.getMsgId(), result);
                        }


                    }
                }
            }

        }


        return result;
    }

    /**
     * THREAD_POOL_EXECUTOR lets several tasks run in parallel instead of on AsyncTask's default
     * serial executor; an AsyncTask can only be executed once, so a second start throws
     * IllegalStateException.
     */
    public void start() {
        this.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs on the UI thread; the dialog is dismissed before the activity check, so it closes even
     * when the listener is skipped, and onResponse may receive null.
     */
    protected void deliverResult(JSONObject result) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (isActivityGone()) {
            return;
        }

        if (listener != null) {
            synchronized (listener) {
                listener.onResponse(result);
            }
        }
    }

    protected void deliverCancel(JSONObject result) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Hands over to AsyncTask's own onCancelled(Object), which by default calls the
        // no-argument onCancelled.
        super.onCancelled(result);
    }

    /**
     * A cancelled task skips onPostExecute, so the listener never gets onResponse.
     */
    @Override
    protected void onCancelled(Object result) {
        deliverCancel((JSONObject) result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast holds because start passes a Void array.
        return requestData((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        // With the activity already gone no dialog is created, so loadingDialog stays null and the
        // dismiss checks later skip it.
        if (isActivityGone()) {
            return;
        }
        if (showLoading) {
            loadingDialog = new LoadingDialog(activityRef.get(), false, false);
        }
        // A null or empty loadingText leaves the dialog's own default message.
        if (loadingDialog != null && !TextUtils.isEmpty(loadingText)) {
            loadingDialog.setMessage(loadingText);
        }

        if (loadingDialog != null && showLoading) {

            loadingDialog.show();

        }
    }
}
