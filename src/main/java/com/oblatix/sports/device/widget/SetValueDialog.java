/*
 * Asks for a free-text setting value. The input starts with initialValue and the cursor at its
 * end. The left button only dismisses, while the right button reports the typed text and then
 * dismisses.
 */
package com.oblatix.sports.device.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblatix.sports.device.S5SettingFragment;
import com.geonaute.geyeconnect.R;

public class SetValueDialog extends Dialog implements View.OnClickListener{

	private Activity activity;
	private Button leftButton;
	private Button rightButton;
	private EditText input;
	private String title;
	private String parentKey;
	private String initialValue;
	private S5SettingFragment.DialogCallback listener;
	
	
	public SetValueDialog(Activity activity, String title, String initialValue, String parentKey,
			S5SettingFragment.DialogCallback listener) {
		super(activity, R.style.CommonDialog);
		this.activity = activity;
		this.title = title;
		this.initialValue = initialValue;
		this.parentKey = parentKey;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			dismiss();
		}else if (v == rightButton) {
			if (listener != null) {
				// title is passed as the key. The dialog is passed too, and it is dismissed
				// afterwards whether or not a listener is set.
				listener.onDialogConfirmed(parentKey, title, input.getText().toString(), this);
			}
			dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s5setting_setvalue_dlg);
		leftButton = (Button) findViewById(R.id.left_btn);
		rightButton = (Button) findViewById(R.id.right_btn);
		input = (EditText) findViewById(R.id.edit_value);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		if (initialValue != null) {
			input.setText(initialValue);
			// Places the cursor after the prefilled text.
			input.setSelection(initialValue.length());
		}
	}

}
