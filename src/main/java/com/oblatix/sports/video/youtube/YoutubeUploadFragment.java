/*
 * Collects a title and description for a YouTube upload in a no-title dialog with a top bar. The
 * right button posts an UploadRequestEvent with both texts trimmed on the default EventBus. The
 * left button hides the keyboard and pops the activity's back stack.
 */
package com.oblatix.sports.video.youtube;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

import de.greenrobot.event.EventBus;

public class YoutubeUploadFragment extends DialogFragment {
	public static YoutubeUploadFragment newInstance(){
		return new YoutubeUploadFragment();
	}

	private Topbar topbar;
	private EditText titleInput, descriptionInput;
	/**
	 * Pops the activity's back stack instead of dismissing, so it closes this screen only when it
	 * was added with a back-stack entry.
	 */
	private void closeScreen(){
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_youtube_upload, container,false);
		topbar = (Topbar) rootView.findViewById(R.id.topbar);
		topbar.setLeftText(R.string.cancel);
		topbar.setRightText(R.string.publish);
		topbar.hideLeftImage();

		topbar.setTitle(R.string.youtube);
		topbar.setOnTopbarClickListener(new Topbar.OnTopbarClickListener() {
			@Override
			public void onRightClick() {
				// Trimmed texts may be empty; this fragment posts them unchanged.
				PublishVideoActivity.UploadRequestEvent event = 
						new PublishVideoActivity.UploadRequestEvent(titleInput.getText().toString().trim(),
								descriptionInput.getText().toString().trim());
				EventBus.getDefault().post(event);
			}
			@Override
			public void onLeftClick() {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard with the title field's window token before the screen goes
				// away.
				if(imm.isActive()) {
					imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
				}
				closeScreen();
			}
		});

		// Assigned after the listener is set, which works because the listener reads these fields
		// only on a click, after onCreateView returns.
		titleInput = (EditText) rootView.findViewById(R.id.videoTitle);
		descriptionInput = (EditText) rootView.findViewById(R.id.videoDesc);
		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	@Override
	public void onDestroyView() {
		// Drops the view references so they are not held after the view is destroyed.
		titleInput = null;
		descriptionInput = null;
		topbar = null;
		super.onDestroyView();
	}


}
