/*
 * Deletes a set of gallery items one by one on a background executor after the user confirms,
 * showing a progress dialog with a cancel button and a toast with the count at the end.
 * confirmDelete is the entry point: it shows a confirmation dialog, where one button starts the
 * deletion task and the other reports completion at once. The actual removal of each item is
 * handed to the DeleteListener, which runs on the worker thread and can stop the loop. The cancel
 * flag and the counters are volatile because the UI thread and the worker thread both touch them.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.view.View;

import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.DownloadProgressDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Deletes the given gallery items, showing progress and the result
 *
 */
public class FileDeleteTask {
  
  /**
   * onDeleteItem runs once per item on the worker thread. onDeleteFinished gets the total and the
   * number counted: from the worker after a run, or from the UI thread when the confirmation's
   * button id 0 is clicked.
   */
  public static interface DeleteListener {
    // delete one item
    // return true if sub thread should keep deleting; return false to cancel the deleting task
    public boolean onDeleteItem(GridItem item);
    
    public void onDeleteFinished(int selected, int deletedCount);
  }
  
  private Activity activity = null;
  private ThreadPoolExecutor executor = null;
  private DeleteListener listener = null;
  private LongSparseArray<GridItem> items = null;
  /**
   * Counts items handed to the listener, including one whose call then returned false; it is 0
   * until a run starts.
   */
  private volatile int deletedCount = 0;
  private volatile int totalCount = 0;
  private volatile boolean cancelled = false;
  
  private DownloadProgressDialog progressDialog = null;

  public FileDeleteTask(Activity activity, 
      ThreadPoolExecutor executor, 
      DeleteListener listener,
      LongSparseArray<GridItem> items) {
    this.activity = activity;
    this.executor = executor;
    this.listener = listener;
    this.items = items;
    
    // Fixed at construction, so the loop and the progress text both use this size.
    totalCount = this.items.size();
    deletedCount = 0;
  }
  
  private void startDeleting() {
    new AsyncTask<Void, Integer, Integer>() {

      @Override
      protected void onPreExecute() {
        // Reset so a cancel click from an earlier run of this same task does not stop this one.
        cancelled = false;
        progressDialog = new DownloadProgressDialog(activity, 
            activity.getResources().getString(R.string.deleting_file), 
            activity.getResources().getString(R.string.deleting_file_progress), 
            activity.getResources().getString(R.string.cancel), 
            totalCount, 
            false, 
            false, 
            new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                progressDialog.dismiss();
                // Sets the flag only; the worker sees it at the top of its next iteration.
                cancelled = true;
              }});
        progressDialog.show();
      }

      @Override
      protected Integer doInBackground(Void... params) {
        for (int i = 0; i < totalCount; ++i) {
          // Checked before each item, so a cancel takes effect after the current onDeleteItem
          // returns, and items not yet reached are left alone.
          if ( cancelled ) { break; }
          
          // Walks the sparse array by index, in its key order.
          GridItem item = items.valueAt(i);
          
          ++deletedCount;
          
          if ( !listener.onDeleteItem(item) ) {
            // listener return false to cancel this deleting task
            break;
          }
          
          // Publishes the index, not the count: onProgressUpdate adds 1, so after the third of
          // five items (i = 2) the dialog reads 3/5.
          publishProgress(i);
        }
        
        // Runs on the worker thread, before onPostExecute dismisses the dialog.
        listener.onDeleteFinished(totalCount, deletedCount);
        
        return deletedCount;
      }
      
      protected void onProgressUpdate (Integer... values) {
        super.onProgressUpdate(values);
        
        progressDialog.updateProgressText(values[0] + 1, 
            String.valueOf(values[0] + 1) + "/" + String.valueOf(totalCount), true);
      }

      @Override
      protected void onPostExecute(Integer result) {
        progressDialog.dismiss();
        
        ToastUtil.showToast(activity, 
            String.format(activity.getString(R.string.delete_file_count_success), deletedCount));
      }
      
    }.executeOnExecutor(executor, new Void[] {});
  }
  
  
  public void confirmDelete(String msg) {
    // Does nothing when there are no items or no listener. Button id 0 dismisses the dialog and
    // reports finished with the current deletedCount, which is 0 if no run has happened; id 1
    // starts the background deletion.
    if ( items == null || totalCount < 1 ) { return; }
    if ( listener == null ) { return; }
    
    ConfirmInfoDialog.createConfirmDialog(activity, 
        msg, 
        activity.getString(R.string.ok),
        activity.getString(R.string.cancel),
        true, true, null,
        new View.OnClickListener() {
      @Override
      public void onClick(View button) {
        switch (button.getId()) {
          case 0:
            ConfirmInfoDialog.dismissDialog(activity);
            listener.onDeleteFinished( totalCount, deletedCount );
            break;
            
          case 1:
            ConfirmInfoDialog.dismissDialog(activity);
            startDeleting();
            break;

          default:
            break;
        }
      }
    });
  }
}
