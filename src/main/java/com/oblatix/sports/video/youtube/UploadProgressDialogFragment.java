/*
 * Shows upload progress in a no-title dialog with a percentage label, a progress bar, a retry
 * button and a close button. Callers push percentages through setProgress and switch between the
 * running and failed states through updateStatus, which picks its branch from the retry button's
 * visibility. Retry resets the view and posts a new upload request on the default EventBus. Close
 * asks for confirmation, then either sets the interrupt flag on the shared YoutubeApiUtils while
 * an upload runs or, in the failed state, dismisses the dialog.
 */
package com.oblatix.sports.video.youtube;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import de.greenrobot.event.EventBus;

public class UploadProgressDialogFragment extends DialogFragment {

	private View closeButton;
	public TextView retryButton;
	public TextView progressValue, progressState;
	private ProgressBar progressBar;
	/**
	 * Toggles on the retry button. When it is hidden (upload running), this shows the failure text
	 * and the retry button. When it is visible, this restores the publishing text and resets the
	 * bar and label to 0%, so two calls return to the starting state.
	 */
	public void updateStatus() {
		if (retryButton.getVisibility()!=View.VISIBLE) {
			progressState.setText(R.string.publish_fail);
			retryButton.setVisibility(View.VISIBLE);
			progressValue.setVisibility(View.INVISIBLE);
		}else {
			retryButton.setVisibility(View.INVISIBLE);
			progressState.setText(R.string.youtube_publising);
			progressValue.setVisibility(View.VISIBLE);
			progressValue.setText("0%");
			progressBar.setProgress(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_upload_progress, container,false);
		progressValue = (TextView) rootView.findViewById(R.id.progressValue);
		progressState = (TextView) rootView.findViewById(R.id.progressState);
		retryButton = (TextView) rootView.findViewById(R.id.retryBtn);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the view to the running state before posting, so the new request starts
				// from 0%.
				updateStatus();
				EventBus.getDefault().post(new PublishVideoActivity.UploadRequestEvent(null,null,true));
			}
		});
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		closeButton = rootView.findViewById(R.id.closeBtn);
		closeButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfirmInfoDialog.createConfirmDialogWithStrings(getActivity(), 
						getString(R.string.query_cancel_upload),
						null, getString(R.string.ok), getString(R.string.cancel), true,
						true, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Branches on the id of the view clicked in the confirm dialog: 0
								// only closes the confirm dialog, and 1 acts on the upload.
								switch (view.getId()) {	
								case 0:{
									ConfirmInfoDialog.dismissDialog(getActivity());
									break;
								}
								case 1:{
									// A hidden retry button means an upload is running, so only
									// the flag is set and this dialog stays open. A visible one
									// means the upload already failed, so the dialog is closed
									// directly.
									if (retryButton.getVisibility()!=View.VISIBLE) {
										// interrupt youtube api upload
										YoutubeApiUtils.getInstance(getActivity()).setInterrupted(true);
										ConfirmInfoDialog.dismissDialog(getActivity());
									}else {
										ToastUtil.showToast(getActivity(), R.string.publish_canceled);
										UploadProgressDialogFragment.this.dismiss();
									}
									break;
								}
								default:
									break;
								}

							}
						});
			}
		});
		return rootView;
	}	

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CommonDialog);
	}

	/**
	 * Expects a percentage such as 42, shown as "42%". Works only between onCreateView and
	 * onDestroyView, since progressBar and progressValue are assigned in one and nulled in the
	 * other.
	 */
	public void setProgress(int progress){
		progressBar.setProgress(progress);
		progressValue.setText(progress+"%");
	}
	public boolean isDialogShowing() {
		return getDialog() != null && getDialog().isShowing();
	}

	public boolean isDialogResumed() {
		return isResumed();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts the display again from 0%.
		progressBar.setProgress(0);
		progressValue.setText("0%");
	}

	@Override
	public void onDestroyView() {
		// Closes any confirm dialog opened by the close button so it does not outlive this view.
		ConfirmInfoDialog.dismissDialog(getActivity());
		progressBar = null;
		progressValue = null;
		closeButton = null;
		super.onDestroyView();
	}


}
