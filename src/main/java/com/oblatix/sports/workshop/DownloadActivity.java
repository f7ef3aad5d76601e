/*
 * Downloads a list of files and shows each one's state in a list. onCreate creates the
 * DownloadManager with the activity as listener, then builds the adapter. The adapter's
 * constructor turns each FileItem in app.globals.fileItems into a DownloadJob and enqueues it. The
 * manager's callbacks update job state and post UPDATE_LISTVIEW to the handler, which refreshes
 * the list. Finished items are gathered in fileItems, whose count goes into the closing dialog,
 * and onDestroy cancels every job and the manager.
 */
package com.oblatix.sports.workshop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends RootActivity implements DownloadManager.DownloadListener, Topbar.OnTopbarClickListener {
	
	private Topbar topbar;
	private ListView listView = null;
	private JobListAdapter adapter = null;
	private LayoutInflater inflater = null;
	private DownloadManager downloadManager = null;
	/**
	 * Progress callbacks route list refreshes through this handler instead of calling the adapter
	 * themselves.
	 */
	private Handler handler = new ActivityHandler(this);
	private String sizeUnit;
	private MediaDatabase mediaHelper;
	private ColorDrawable emptyThumbnail;
	
	private static final int UPDATE_LISTVIEW = 100;
	private boolean largeFileMode = false;
	/**
	 * Read by onBackPressed: while false, back asks for confirmation; once true, back finishes at
	 * once.
	 */
	private boolean allTasksFinished = false;
	/**
	 * Holds finished files keyed by fileId, so a repeated final progress callback for the same
	 * file is counted only once. Its size is the count shown when all downloads end.
	 */
	private LongSparseArray<FileItem> fileItems = 
			new LongSparseArray<FileItem>(); 
	private ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
	private CancelClickListener cancelListener = new CancelClickListener();
	
	private static class ActivityHandler extends WeakHandler<DownloadActivity> {
		public ActivityHandler(DownloadActivity owner) {
			super(owner);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			DownloadActivity activity = get();
			// get() can return null, in which case the message is dropped.
			if (activity != null) {
				switch (msg.what) {
				case UPDATE_LISTVIEW:
					activity.adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void onComplete(DownloadJob job) {
	}
	
	@Override
	public void onAllFinished() {
		// Set before posting, so from this point a back press finishes without the confirm dialog.
		allTasksFinished = true;
		handler.post(new Runnable() {	
			@Override
			public void run() {
				// A null manager means onDestroy has already run, so no dialog is shown for a
				// closing screen.
				if (downloadManager != null) {
					Logger.debug("DownloadActivity", "onAllTaskFinished");
					// With 3 of 5 files finished, the format receives 3, the size of fileItems
					// rather than the number of jobs.
					String msg = String.format(
							getString(R.string.download_finished), 
							fileItems.size());
					Dialog dialog = DownloadManager.createViewDialog(DownloadActivity.this, msg);
					if(dialog != null) {
						// Dismissing the summary dialog closes the screen; if no dialog is
						// returned, the screen stays open.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								DownloadActivity.this.finish();
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	public void onError(DownloadJob job) {
		// No refresh is sent here, so the row shows the fail icon only at the next list update.
		job.state = JobState.ERROR;
	}

	@Override
	public void onProgress(DownloadJob job) {
		// A job counts as done only when both sizes match and are positive. With 2048 of 2048
		// bytes it is marked finished and recorded, but a job with 0 total bytes never is.
		if(job.totalBytes == job.downloadedBytes && job.totalBytes > 0) {
			job.fileItem.status = 1;
			job.state = JobState.FINISHEED;
			fileItems.put(job.fileItem.fileId, job.fileItem);
		}
		this.handler.sendEmptyMessage(UPDATE_LISTVIEW);
	}
	
	public void showCancelDialog() {
		ConfirmInfoDialog.createConfirmDialog(this, 
				getString(R.string.cancel_downloadfile), 
				getString(R.string.ok),  
				getString(R.string.cancel), 
				true, 
				true, 
				null, 
                new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						// Id 0 only closes the dialog; id 1 also finishes the activity, after
						// which onDestroy cancels the downloads.
						if (id == 0) {
							ConfirmInfoDialog.dismissDialog(DownloadActivity.this);
				        } else if (id == 1) {
				            ConfirmInfoDialog.dismissDialog(DownloadActivity.this);
				            finish();
				        }
					}
                }
              );
	}
	
	@Override
	public void onLeftClick() {
	}
	
	@Override
	public void onRightClick() {
		this.showCancelDialog();
	}
	
	@Override
	public void onBackPressed() {
		if (!allTasksFinished) {
			this.showCancelDialog();
		} else {
			this.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);
		this.fileItems.clear();
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		topbar = (Topbar) findViewById(R.id.topbar);
		this.topbar.setTitle(R.string.download_to_local_album);
		this.topbar.setOnTopbarClickListener(this);
		
		// The manager and largeFileMode must be set before the adapter is built, because the
		// adapter's constructor reads the flag and enqueues jobs on the manager.
		this.downloadManager = new DownloadManager(app, this);
		this.inflater = LayoutInflater.from(this);		
		this.largeFileMode = getIntent().getBooleanExtra("IS_DOWNLOAD_LARGEFILE", false);
		this.adapter = new JobListAdapter();
		this.listView = (ListView) findViewById(R.id.list_media);
		this.listView.setAdapter(this.adapter);
		this.topbar.hideLeftImage();
		this.topbar.setRightText(R.string.cancel);
		this.sizeUnit = this.getString(R.string.kb);
		this.mediaHelper = MediaDatabase.getInstance();
		this.emptyThumbnail = new ColorDrawable(this.getResources().getColor(R.color.empty_thumbnail));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each cancel sets the job's flag and recycles its thumbnail, before the manager itself is
		// cancelled and dropped.
		for (DownloadJob job: this.jobs) {
			job.cancel();
		}
		handler.removeMessages(UPDATE_LISTVIEW);
		
		this.downloadManager.cancelAll();
		// Nulling the manager makes a still-pending onAllFinished runnable skip its dialog.
		this.downloadManager = null;
		
		this.fileItems.clear();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public enum JobState {
		CANCELD,
		WAITING,
		DOWNLOADING,
		FINISHEED,
		ERROR;
	}
	
	
	public static class DownloadJob {
		
		public FileItem fileItem;
		/**
		 * The byte counts and flags are volatile, so a write on one thread is seen by reads on
		 * another, such as getView's progress math.
		 */
		public volatile long totalBytes;
		public volatile long downloadedBytes;
		public volatile boolean cancelled = false;
		public volatile boolean largeFile = false;
		public JobState state = JobState.WAITING;
		
		/**
		 * Recycling frees the bitmap at once; if the job is drawn again, getView rebuilds a
		 * thumbnail from the database.
		 */
		public void cancel(){
			cancelled = true;
			if(this.fileItem.thumbnail != null) {
				this.fileItem.thumbnail.recycle();
				this.fileItem.thumbnail = null;
			}
		}
	}
	
	/**
	 * Stored in each row's tag, so reused rows skip the findViewById lookups.
	 */
	private class ItemHolder {
		public ImageView imageView;
		public TextView titleView;
		public TextView sizeView;
		public ProgressBar progressBar;
		public ImageView cancelButton;
	}
	
	private class JobListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return jobs.size();
		}

		@Override
		public Object getItem(int pos) {
			return jobs.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return jobs.get(pos).fileItem.fileId;
		}

		/**
		 * Runs inside onCreate, so downloads start as soon as the screen is built. A null list
		 * produces no jobs, and shutdownAsync is still called after enqueueing, even when nothing
		 * was queued.
		 */
		public JobListAdapter() {
			List<FileItem> items = app.globals.fileItems;
			if (items != null) {
				for (FileItem i : items) {
					DownloadJob job = new DownloadJob();
					job.largeFile = largeFileMode;
					job.fileItem   = i;
					jobs.add(job);
				}
			}
			if(jobs.size() > 0) {
				allTasksFinished = false;
				for (DownloadJob job : jobs) {
					downloadManager.enqueue(job);
				}
			}
			downloadManager.shutdownAsync();
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			DownloadJob job = jobs.get(pos);
			Bitmap thumbnail = null;
			// The thumbnail is built once from the stored image, resized with 200 and cached on
			// the FileItem. Without a stored image, the placeholder colour is drawn instead.
			if(job.fileItem.thumbnail == null) {
				Bitmap bitmap = mediaHelper.getThumbnail(job.fileItem.fileId);
				if(bitmap != null) {
					Bitmap resized = BitmapCodec.resize(bitmap, 200, true);
					job.fileItem.thumbnail = BitmapCodec.createThumbnail(resized, true);	
				}
			}
			thumbnail = job.fileItem.thumbnail;
			if (view == null) {
				view = inflater.inflate(R.layout.download_list_item, null);
				if (view != null) {
					ItemHolder holder = new ItemHolder();
					holder.imageView = (ImageView) view.findViewById(R.id.image_media);
					holder.titleView = (TextView) view.findViewById(R.id.text_filename);
					holder.sizeView = (TextView) view.findViewById(R.id.text_size);
					holder.progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
					holder.cancelButton = (ImageView) view.findViewById(R.id.img_cancel_download);
					view.setTag(holder);
				} else {
					view = null;
					return view;
				}
			}
			
			ItemHolder holder = (ItemHolder) view.getTag();
			if (holder != null) {
				if(thumbnail != null) {
					holder.imageView.setImageBitmap(thumbnail);
				} else {
					holder.imageView.setImageDrawable(emptyThumbnail);
				}
				holder.titleView.setText(job.fileItem.fileName);
				holder.sizeView.setText(MediaDatabase.getInstance().formatFileSize(DownloadActivity.this, job.totalBytes));
				if (job.state.equals(JobState.WAITING)) {
					holder.progressBar.setVisibility(View.INVISIBLE);					
					holder.cancelButton.setVisibility(View.VISIBLE);
					holder.cancelButton.setBackgroundResource(R.drawable.btn_cancel_download);
					holder.cancelButton.setClickable(true);
					holder.cancelButton.setOnClickListener(cancelListener);
				} else if (job.state.equals(JobState.DOWNLOADING)) {
					// The long arithmetic avoids overflow, and the zero check avoids dividing by
					// zero. For example, 512 of 2048 bytes gives 100*512/2048 = 25 percent.
					int percent = job.totalBytes == 0L ? 0 : 
						(int)(100 * job.downloadedBytes / job.totalBytes);
					holder.progressBar.setMax(100);
					holder.progressBar.setProgress(percent);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.cancelButton.setEnabled(true);
					holder.cancelButton.setVisibility(View.VISIBLE);
					holder.cancelButton.setBackgroundResource(R.drawable.btn_cancel_download);
					holder.cancelButton.setClickable(true);
					holder.cancelButton.setOnClickListener(cancelListener);
				} else if (job.state.equals(JobState.CANCELD)) {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.cancelButton.setClickable(false);
					holder.cancelButton.setBackgroundResource(R.drawable.icn_fail);
				} else if (job.state.equals(JobState.FINISHEED)) {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.cancelButton.setVisibility(View.VISIBLE);
					holder.cancelButton.setClickable(false);
					holder.cancelButton.setBackgroundResource(R.drawable.icn_complete);
				} else if (job.state.equals(JobState.ERROR)) {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.cancelButton.setClickable(false);	
					holder.cancelButton.setBackgroundResource(R.drawable.icn_fail);
				}
				// The job is stored in the button's tag so that CancelClickListener can tell which
				// row was tapped.
				holder.cancelButton.setTag(job);
			}
			return view;
		}
	}
	
	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			DownloadJob job = (DownloadJob)v.getTag();
			
			// Cancelling flags the job and frees its thumbnail. Removing the job then drops its
			// row, so the CANCELD state set here is never drawn for it.
			job.cancel();
			
			job.state = JobState.CANCELD;
			
			jobs.remove(job);
			adapter.notifyDataSetChanged();
		}
	}
}
