/*
 * Downloads firmware on an IntentService worker thread when started with extra_type 5, writing it
 * to MediaDatabase.firmwareFolder. It updates the static FirmwareUpgradeChecker.upgradeStatus and
 * posts each state through EventBusUtils.postFirmWareEvent, and the check-download screen turns
 * these events into view changes. The checker's downloadCancelled flag stops a running download:
 * it is reset when a download starts and checked after each read. Success is judged by
 * FirmwareUpgradeChecker.isFirmwareDownloaded, not by the loop finishing.
 */
package com.oblatix.sports.device.upgrade;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;
import com.oblatix.sports.stat.HiKActionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DeviceFirmWareService extends IntentService {
    public static int downloadStatus = 0;

    /**
     * Returned by getIntExtra when extra_type is missing, which falls to the default branch.
     */
    private static int INVALID_STATE = -1;
    /**
     * Counts handled intents for the debug log only. Being static, it spans service instances.
     */
    private static int requestCount = 1;

    public DeviceFirmWareService() {
        super("DownLoadFireWareService");
    }

    /**
     * Set from each intent's is_auto_download, false when absent. It only chooses the wifi or
     * manual label in the success event.
     */
    public volatile boolean autoDownload = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Logger.debug("onHandleIntent", "count " + (requestCount++));
        Logger.debug("intent", "intent " + workIntent.getIntExtra("extra_type", INVALID_STATE));
        autoDownload = workIntent.getBooleanExtra("is_auto_download", false);

        int type = workIntent.getIntExtra("extra_type", INVALID_STATE);
        // Only type 5 does work. IntentService handles intents one at a time, so a second request
        // waits for the first download to end.
        switch (type) {
            case 5:
                // 下载固件
                FirmwareUpgradeChecker.upgradeStatus = 5;
                // Posts state 5 with 0 progress before the ready check, so the screen switches to
                // the progress layout.
                EventBusUtils.postFirmWareEvent(FirmwareUpgradeChecker.upgradeStatus, 0);
                boolean ready = FirmwareUpgradeChecker.getInstance().isFirmwareReady();
                // A ready file skips the download. Only a state 9 event is posted, not state 7.
                if (ready) {
                    FirmwareUpgradeChecker.upgradeStatus = 7;
                    EventBusUtils.postFirmWareEvent(9, 0);
                } else {
                    downloadFirmware();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Streams the upgrade URL into the firmware file in 256 KiB chunks, posting the running byte
     * total as state 5 after each write. Example: after three full chunks the event carries
     * 786432. Returns whether isFirmwareDownloaded accepted the file.
     */
    private boolean downloadFirmware() {
        boolean downloadOk = false;
        // Clears a cancel left from an earlier download, so this one is not stopped before it
        // begins.
        FirmwareUpgradeChecker.getInstance().downloadCancelled = false;
        FirmwareUpgradeChecker.upgradeStatus = 5;
        URL url;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File newFile;
        newFile = new File(MediaDatabase.firmwareFolder);
        // Deletes a previous file at that path so the new download starts empty. A directory at
        // that path is left in place.
        if (newFile.exists() && newFile.isFile()) {
            newFile.delete();
        }
        int count;
        byte[] buffer = new byte[256 * 1024];
        int hadRead = 0;
        try {
            url = new URL(FirmwareUpgradeChecker.getInstance().getUpgradeInfo().url);
            URLConnection connection = url.openConnection();
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(newFile);
            // The read runs before the cancel check, so a chunk read after cancellation is dropped
            // unwritten and the loop ends.
            while ((((count = inputStream.read(buffer, 0, buffer.length)) != -1) && (FirmwareUpgradeChecker.getInstance().downloadCancelled == false))) {
                outputStream.write(buffer, 0, count);
                hadRead = hadRead + count;
                EventBusUtils.postFirmWareEvent(FirmwareUpgradeChecker.upgradeStatus, hadRead);
            }
            outputStream.flush();

        } catch (MalformedURLException e) {
            // Connection and read errors are only logged. The file check below decides the
            // outcome.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Verification comes first, so a file that passes counts as success even if cancel was
        // set. Otherwise a cancel gives state 8 and anything else gives state 6.
        if (FirmwareUpgradeChecker.getInstance().isFirmwareDownloaded(FirmwareUpgradeChecker.getInstance().getUpgradeInfo())) {
            // 下载成功

            FirmwareUpgradeChecker.upgradeStatus = 7;
            EventBusUtils.postFirmWareEvent(9, 0);
            downloadOk = true;
            if (autoDownload) {
                HiKActionEvent.sendEventWithType(getApplicationContext(), HiKActionEvent.fuDownload, "wifi");
            } else {
                HiKActionEvent.sendEventWithType(getApplicationContext(), HiKActionEvent.fuDownload, "manual");
            }
        } else if (FirmwareUpgradeChecker.getInstance().downloadCancelled) {
            // 取消下载
            FirmwareUpgradeChecker.upgradeStatus = 8;
        } else {
            FirmwareUpgradeChecker.upgradeStatus = 6;
        }
        // Every outcome ends with one event carrying the final state and 0 progress. On success,
        // state 9 was posted just before.
        EventBusUtils.postFirmWareEvent(FirmwareUpgradeChecker.upgradeStatus, 0);
        return downloadOk;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // With no binder, the service can only be started, not bound.
        return null;
    }
}
