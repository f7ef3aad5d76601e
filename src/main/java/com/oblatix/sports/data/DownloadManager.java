/*
 * Downloads camera media over HTTP into the local downloaded directory on a two-thread pool, and
 * registers each finished file with the Android media store. enqueue wraps a DownloadJob in a
 * DownloadTask and hands it to the pool. The task reads the job's file item, writes progress
 * fields back into the job, and reports through the weakly held DownloadListener via dispatchJob
 * and notifyComplete, on the thread running the task. A file already present on disk is reported
 * as done without a network request. cancelAll drops queued tasks and interrupts the pool, while
 * shutdownAsync lets running tasks finish and then calls onAllFinished.
 */
package com.oblatix.sports.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.View;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.gallery.gps.GpsCoordinate;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.workshop.DownloadActivity;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;
import com.geonaute.geyeconnect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager
{
    /**
     * Callbacks arrive on the pool thread running the task, or on the caller's thread when a task
     * is rejected, so implementations that touch views have to post to the UI thread themselves.
     */
    public interface DownloadListener
    {
        /**
         * Called when a download starts, about once per MiB received, once after the read loop
         * ends, and once for a file already on disk; totalBytes and downloadedBytes hold the
         * current counts.
         */
        public void onProgress(DownloadJob job);
        
        /**
         * Only called for a job that was already cancelled when its task started; a finished
         * download is reported through onProgress instead.
         */
        public void onComplete(DownloadJob job);

        /**
         * Called by shutdownAsync once the pool has terminated.
         */
        public void onAllFinished();

        /**
         * Called when the URL is malformed, the connection, stream or EXIF read throws
         * IOException, or neither the server nor the file item gives a positive size.
         */
        public void onError(DownloadActivity.DownloadJob job);

        
    }

    /**
     * Two core and two maximum threads with an unbounded queue, so at most two downloads run at
     * once and further jobs wait in order; execute only rejects once the pool is shut down.
     */
    private ThreadPoolExecutor threadPool = null;
    /**
     * Held weakly so the manager does not keep the listener alive; once it is collected, every
     * callback is silently dropped.
     */
    private WeakReference<DownloadListener> listenerRef = null;
    protected DomorApplication application = null;

    public DownloadManager(DomorApplication app, DownloadListener listener)
    {
        // rejectionHandler is a field initializer, which Java runs before this constructor body,
        // so it is already set here.
        threadPool = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, 
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("download_thread-pool-", 10), 
                rejectionHandler);
        
        listenerRef = new WeakReference<DownloadListener>(listener);
        this.application = app;
    }

    /**
     * Carries out one job from start to finish on a pool thread, mutating the job's state and byte
     * counts as it goes.
     */
    private class DownloadTask implements Runnable
    {
        private DownloadJob job = null;

        public DownloadTask(DownloadJob job)
        {
            this.job = job;
        }

        @Override
        public void run()
        {
            // A job cancelled while still queued is reported as complete without touching the disk
            // or the network.
            if (job.cancelled)
            {
                notifyComplete(job);                
                return; // forget it! done!
            }
            
            File downloadedDir = new File(MediaDatabase.downloadedDir);
            // The result of mkdirs is not checked; if the directory still cannot be created,
            // opening the output stream throws and the job is reported through onError.
            if (!downloadedDir.isDirectory())
            {
                downloadedDir.mkdirs();
            }

            // taken first holds the fallback size chosen below and is later reused for the file
            // item's capture time.
            long taken = -1;
            String httpUrl = null;
            String filePath = null;
            
            // Large items or those without a thumbnail video use the media URL and path, with fileSize
            // as the fallback size. Items with a thumbnail video use the file URL and path, with
            // thumbSize as the fallback size.
            if (job.largeFile || !job.fileItem.hasThmVideo)
            {
                taken = job.fileItem.fileSize;
                httpUrl = MediaDatabase.getRemoteMediaUrl(job.fileItem.folderId, job.fileItem.fileName, job.fileItem.type);
                filePath = MediaDatabase.getLocalMediaPath(
                        job.fileItem.fileId, job.fileItem.fileName, job.fileItem.type, job.fileItem.folderId);
            }
            else
            {
                taken = job.fileItem.thumbSize;
                httpUrl = MediaDatabase.getRemoteFileUrl(job.fileItem.folderId, job.fileItem.fileName, job.fileItem.type);
                filePath = MediaDatabase.getLocalFilePath(
                        job.fileItem.fileId, job.fileItem.fileName, job.fileItem.type, job.fileItem.folderId);               
            }
            
            Logger.debug("DownloadMgr", "httpUrl===" + httpUrl);
            
            File file = new File(filePath);
            // An existing file at the target path counts as already downloaded: its length fills
            // both counters and it gets one progress report, but no media store entry and no album
            // refresh.
            if (file.exists() && file.isFile())
            {
                job.totalBytes = file.length();
                job.downloadedBytes = job.totalBytes;

                dispatchJob(job, false);
            }
            else
            {
                try
                {
                    URL url = new URL(httpUrl);
                    URLConnection connection = url.openConnection();
                    // Asks for an unencoded body so the reported length matches the bytes written
                    // to disk, which the completeness check after the loop relies on.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();

                    // getContentLength gives -1 when the length is unknown or exceeds an int, and
                    // the file item's size is used instead. Example: no length header and fileSize
                    // 5,000,000 gives totalBytes 5,000,000.
                    long contentLength = connection.getContentLength();
                    if (contentLength < 0)
                        contentLength = taken;
                    
                    // A size of zero or less after the fallback leaves nothing to check against,
                    // so the job is reported as an error before any file is created.
                    if (contentLength <= 0)
                    {
                        dispatchJob(job, true);
                        return;
                    }
                                       
                    job.totalBytes = contentLength;
                    job.downloadedBytes = 0;

                    // State is set before the first report so the listener sees DOWNLOADING with
                    // downloadedBytes at 0.
                    job.state = DownloadActivity.JobState.DOWNLOADING;
                    dispatchJob(job, false);

                    InputStream input = connection.getInputStream();

                    int count = 0;
                    long interval = 0;
                    byte data[] = new byte[8192];

                    final File outputFile = new File(filePath);
                    final FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

                    try
                    {
                        // The cancel flag is checked after each read of up to 8192 bytes; a chunk
                        // read after cancelling is discarded and the loop ends normally rather
                        // than through the catch.
                        while ((count = input.read(data)) != -1 && !job.cancelled)
                        {
                            fileOutputStream.write(data, 0, count);

                            job.downloadedBytes += count;
                            // interval counts bytes since the last report. Example: with full
                            // 8192-byte reads, 128 reads reach 1,048,576 and trigger one report,
                            // then interval restarts at 0.
                            interval += count;

                            // report progress once per MiB
                            if (interval >= (1 << 20))
                            {
                                dispatchJob(job, false);
                                interval = 0;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // A partial file would pass as done on the next try, so it goes too.
                        fileOutputStream.close();
                        outputFile.delete();
                        input.close();
                        // Rethrown so the outer handler reports the job through onError.
                        throw e;
                    }

                    // Final progress report, sent for complete, short and cancelled downloads
                    // alike, before the file is closed.
                    dispatchJob(job, false);
                    fileOutputStream.close();

                    // Only a full, uncancelled download is registered; a cancelled or short one,
                    // say 900,000 of 1,000,000 bytes when the stream ended early, is deleted in
                    // the else branch.
                    if (!job.cancelled && job.downloadedBytes == job.totalBytes)
                    {
                        ContentResolver cr = application.getContentResolver();
                        ContentValues values = new ContentValues();
                        // dateTaken is in milliseconds and goes into DATE_TAKEN unchanged, while
                        // DATE_MODIFIED and DATE_ADDED take seconds: 1,500,000,000,123 ms becomes
                        // 1,500,000,000.
                        taken = job.fileItem.dateTaken;
                        long date = taken/1000;
                        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
                        values.put(MediaStore.MediaColumns.DATE_MODIFIED, date);
                        values.put(MediaStore.MediaColumns.DATE_ADDED, date);
                        values.put(MediaStore.MediaColumns.DATA, filePath);

                        // Type 1 is registered as a video; every other type is registered as an
                        // image.
                        if (job.fileItem.type == 1)
                        {
                            // check the gps info of this video
                            int videoHandle = LibVideoEditor.openInputFile(filePath, 0);
                            int duration = 0;
                            double lat = 0;
                            double lng = 0;
                            
                            // A zero handle means the file could not be opened; the position then
                            // stays 0,0 and the duration comes from the file item.
                            if (videoHandle != 0)
                            {
                                duration = LibVideoEditor.getVideoDuration(videoHandle);
                                // Samples the subtitle track once per second of duration until a
                                // position other than 0,0 turns up; a missing subtitle, or one
                                // that does not split into exactly three whitespace-separated
                                // fields, ends the search. Example: "2.35 48.85 x" gives lng 2.35
                                // and lat 48.85 and stops.
                                for (int n = 0; n < duration; ++n)
                                {
                                    String subtitle = LibVideoEditor.getVideoSubtitle(videoHandle, n * 1000);
                                    if (subtitle == null)
                                        break;

                                    String[] items = subtitle.split("\\s+");
                                    if (items == null || items.length != 3)
                                        break;

                                    lng = Double.parseDouble(items[0]);
                                    lat = Double.parseDouble(items[1]);

                                    if (lng != 0.0f || lat != 0.0f)
                                        break;
                                }
                                
                                LibVideoEditor.closeInputFile(videoHandle);
                            }
                                                        
                            // duration is in seconds, hence the multiplication for the media
                            // store's millisecond column: 90 becomes 90,000.
                            if (duration == 0) duration = job.fileItem.durationSeconds;
                            values.put(MediaStore.Video.VideoColumns.DURATION, duration * 1000L);
                            values.put(MediaStore.Video.VideoColumns.SIZE, job.totalBytes);
                            values.put(MediaStore.Video.VideoColumns.LATITUDE, lat);
                            values.put(MediaStore.Video.VideoColumns.LONGITUDE, lng);
                            cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        else
                        {
                            // An IOException while reading EXIF goes to the outer catch and is
                            // reported as an error even though the file is already complete on
                            // disk.
                            ExifInterface exif = new ExifInterface(filePath);
                            GpsCoordinate gps = new GpsCoordinate(exif);
                            values.put(MediaStore.Images.ImageColumns.LATITUDE, gps.latitude);
                            values.put(MediaStore.Images.ImageColumns.LONGITUDE, gps.longitude);
                            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        DomorApplication.getInstance().initialized = true;
                    }
                    else
                    {
                        outputFile.delete();
                    }
                    
                    // The input is closed only here on the normal path, and the album refresh runs
                    // for every download that reaches this point, cancelled and short ones
                    // included.
                    input.close();

                    refreshAlbum();
                }
                catch (MalformedURLException e)
                {
                    // Failures are reported and logged; the task makes no second attempt.
                    dispatchJob(job, true);
                    e.printStackTrace();
                }
                catch(final IOException e)
                {
                    dispatchJob(job, true);
                    e.printStackTrace();
                }
            }
        }
    }

    // runs a rejected task on the calling thread
    private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler()
    {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            // The cast holds because enqueue is the only place tasks are submitted. The task runs
            // synchronously, so the rejected enqueue call blocks until its download ends.
            DownloadTask req = (DownloadTask) r;
            req.run();
        }
    };

    /**
     * Routes to onError or onProgress; with the listener collected the report is dropped.
     */
    private void dispatchJob(DownloadJob job, boolean error)
    {
        DownloadListener listener = listenerRef.get();
        if (listener != null)
        {
            if (error)
            {
                listener.onError(job);
            }
            else
            {
                listener.onProgress(job);
            }
        }
    }

    private void notifyComplete(DownloadJob job)
    {
        DownloadListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onComplete(job);
        }
    }

    private void refreshAlbum()
    {
        application.stopCacheTasks();
    }

    public void shutdownAsync()
    {
        // The wait happens on a new thread so the caller is not blocked; shutdown lets queued and
        // running tasks finish but accepts no new ones.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean waiting = true;
                threadPool.shutdown();

                // Polls in 3-second steps until all tasks have finished; an interrupt is logged
                // and the wait resumes, so onAllFinished only fires after termination.
                while (waiting)
                {
                    try
                    {
                        waiting = !threadPool.awaitTermination(3, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                DownloadListener listener = listenerRef.get();
                if (listener != null)
                {
                    listener.onAllFinished();
                }
            }
        }).start();
    }

    public void enqueue(DownloadJob job)
    {
        // Analytics events: type 1 counts as a video download, type 2 as a picture, and any other
        // type sends nothing.
        if (job.fileItem.type == 1)
        {
            HiKActionEvent.sendEvent(application, "CA_VideoDownload");
        }
        else if (job.fileItem.type == 2)
        {
            HiKActionEvent.sendEvent(application, "CA_PicDownload");
        }
        threadPool.execute(new DownloadTask(job));
    }

    public void cancelAll()
    {
        // Clearing the queue first drops waiting jobs without any callback, not even onComplete;
        // shutdownNow then interrupts running tasks. After this a later enqueue is rejected and
        // runs the download on the caller's thread through the rejection handler.
        threadPool.getQueue().clear();
        if (!threadPool.isShutdown())
        {
            threadPool.shutdownNow();
        }
    }
    
    /**
     * Offers to view the local album after a download: view id 0 only dismisses, id 1 dismisses
     * and opens LocalAlbumActivity with CLEAR_TOP, removing any screens above an album already in
     * the task; other ids do nothing.
     */
    public static ConfirmInfoDialog createViewDialog(final Activity activity, String hint)
    {
        return ConfirmInfoDialog.createConfirmDialog(activity, 
                            hint, 
                            activity.getString(R.string.immediately_view), 
                            activity.getString(R.string.not_to_view), 
                            true, 
                            true, 
                            null, 
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    switch(view.getId())
                                    {
                                        case 0:
                                        {
                                            ConfirmInfoDialog.dismissDialog(activity);
                                        }
                                        break;

                                        case 1:
                                        {
                                            ConfirmInfoDialog.dismissDialog(activity);
                                            
                                            Intent intent = new Intent(activity, LocalAlbumActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            activity.startActivity(intent);
                                        }
                                        break;

                                        default:
                                        break;
                                    }
                                }
                            });
    }
}
