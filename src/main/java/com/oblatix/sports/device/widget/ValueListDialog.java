/*
 * Single-choice picker for one setting. It lists the translated values with a check mark on the
 * current one. A tap moves the mark, reports the chosen value with parentKey and titleKey through
 * the callback, then dismisses.
 */
package com.oblatix.sports.device.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.S5SettingFragment;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

public class ValueListDialog extends Dialog implements AdapterView.OnItemClickListener {
	
	private ListView listView = null;
	ArrayList<String> values = null;
    private int selectedIndex = 0;
	ValueAdapter adapter = new ValueAdapter();
	String titleKey;
	String parentKey;
	LayoutInflater inflater;
	S5SettingFragment.DialogCallback dialogListener;
	
	
	
	public ValueListDialog(ArrayList<String> values, String titleKey, String currentValue,
			String parentKey, Context context, S5SettingFragment.DialogCallback listener) {
		super(context, R.style.CommonDialog);
		this.values = values;
		this.titleKey = titleKey;
        // A missing or unknown current value selects index 0, so the first row is checked.
        this.selectedIndex = indexOf(currentValue);
		this.parentKey = parentKey;
		this.inflater = LayoutInflater.from(context);
		this.dialogListener = listener;
	}
	
	/**
	 * Linear search with equals. Example: in [Low, High], "High" gives 1, and null or "Mid" gives
	 * 0.
	 */
	private int indexOf(String value) {
		if (values != null && value != null) {
			int count = values.size();
			for (int i = 0; i < count; i++) {
				if (values.get(i).equals(value)) {
					return i;
				}
			}
		}
		return 0;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s5setting_list_dlg);
		listView = (ListView) findViewById(R.id.list_setting_value);
		adapter = new ValueAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// limits the list to 8.4 visible rows
		if (values.size() > 8.4f) {
			int height = (int) (8.4f * (getContext().getResources().getDimensionPixelSize(R.dimen.s5settinh_item1_height) + 1));
			ViewGroup.LayoutParams lay = listView.getLayoutParams();
			lay.height = height;
			listView.setLayoutParams(lay);
		}
		((TextView) findViewById(R.id.text_title)).setText(S5CameraActivity.translate(titleKey));
	}

	class ValueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return values != null ? values.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the position plus one.
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ValueViewHolder holder;
			View retView = convertView;
			if (convertView == null) {
				retView = inflater.inflate(R.layout.s5setting_value_list_item, null);
				holder = new ValueViewHolder();
				holder.textView = (TextView) retView.findViewById(R.id.text_setting_value);
				holder.checkIcon = (ImageView) retView.findViewById(R.id.image_selected);
				retView.setTag(holder);
			} else {
				holder = (ValueViewHolder) retView.getTag();
			}
			holder.textView.setText(S5CameraActivity.translate(values.get(position)));
			// Only the selected row shows the check. Others are set to GONE so recycled views stay
			// correct.
			if (selectedIndex == position) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else {
				holder.checkIcon.setVisibility(View.GONE);
			}
			return retView;
		}
		
	}
	
	class ValueViewHolder {
		TextView textView;
		ImageView checkIcon;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The mark moves before the callback runs.
		selectedIndex = position;
		adapter.notifyDataSetChanged();
		if (dialogListener != null) {
			// titleKey is passed as the key. The dialog is also passed, so the callback can
			// dismiss it.
			dialogListener.onDialogConfirmed(parentKey, titleKey, values.get(position), this);
		}
		// Dismisses after the callback, or directly when no callback is set.
		dismiss();
	}

}
