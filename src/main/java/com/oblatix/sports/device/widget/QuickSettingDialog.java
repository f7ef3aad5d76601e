/*
 * Shows one camera setting as a list the user can change. createAndShow builds the rows from the
 * ability through S5SettingFragment.buildItems, drops the first row and posts show() to the UI
 * thread. onCreate then picks a mode: with exactly one option, the list shows the first row's
 * sub-options with a check mark, and otherwise it shows all rows through the shared
 * SettingAdapter. Every change goes through valueListener or optionListener. Each sends request
 * type 2 on a worker thread behind a loading dialog, then resizes the list and refreshes the
 * active adapter on the UI thread.
 */
package com.oblatix.sports.device.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.S5SettingFragment;
import com.oblatix.sports.device.S5SettingFragment.DialogCallback;
import com.oblatix.sports.device.S5SettingFragment.ItemClickListener;
import com.oblatix.sports.device.S5SettingFragment.SettingAdapter;
import com.oblatix.sports.device.S5SettingFragment.SettingChangeListener;
import com.oblatix.sports.device.S5SettingFragment.SettingItem;
import com.oblatix.sports.device.S5SettingFragment.SwitchClickListener;
import com.oblatix.sports.device.data.S5SettingAbility;
import com.oblatix.sports.device.data.S5SettingRet;
import com.oblatix.sports.http.ReflectionUtils;
import com.oblatix.sports.widget.BaseActivityDialog;
import com.oblatix.sports.widget.LoadingDialog;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuickSettingDialog extends BaseActivityDialog {

	/**
	 * The ability is passed to fetchAbilityDetail after an accepted change, and the rows are
	 * rebuilt from it.
	 */
	private S5SettingAbility ability;
	private BaseActivity activity;
	/**
	 * Holds the rows without the first built entry. In single-option mode only items.get(0) is
	 * used, and its subOptions are the rows shown.
	 */
	private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	/**
	 * Used as the dialog title. It starts as ability.mKey, and single-option mode replaces it with
	 * the first row's key.
	 */
	private String currentKey = null;
	/**
	 * Row count at the last resize, so the listeners resize only when the count has changed.
	 */
	private volatile int lastItemCount = 0;
	private ListView settingList;
	private View.OnClickListener clickListener;
	private SettingAdapter listAdapter;
	private OptionAdapter valueAdapter;
	private ItemClickListener listItemListener;
	/**
	 * Position within the first row's subOptions that shows the check mark.
	 */
	private int selectedIndex = 0;

	public QuickSettingDialog(BaseActivity activity, S5SettingAbility ability) {
		super(activity);
		this.activity = activity;
		// Both row listeners route their changes through valueListener.
		clickListener = new SwitchClickListener(this.activity, valueListener);
		listItemListener = new ItemClickListener(this.activity, valueListener, items);
		this.ability = ability;
		currentKey = ability.mKey;
	}

	/**
	 * Searches the first row's subOptions in order. Returns 0 when there is no match, when value
	 * is null or when there are no subOptions, so the first option gets the mark. Example: with
	 * [A, B, C], "C" gives 2 and "D" gives 0.
	 */
	private int indexOf(String value) {
		if (items.get(0).subOptions != null && value != null) {
			int count = items.get(0).subOptions.size();
			for (int i = 0; i < count; i++) {
				if (items.get(0).subOptions.get(i).equals(value)) {
					return i;
				}
			}
		}
		return 0;
	}

	public static QuickSettingDialog createAndShow(BaseActivity activity,
			S5SettingAbility ability) {
		final QuickSettingDialog dialog = new QuickSettingDialog(activity,
				ability);
		// The rows are built on the calling thread before show, so onCreate finds them filled.
		dialog.items.clear();
		S5SettingFragment.buildItems(dialog.ability, dialog.items);
		if (dialog.items.size() > 0) {
			dialog.items.remove(0);
		}
		// show() is posted to the UI thread, so createAndShow may be called from a worker thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.show();
			}
		});
		return dialog;
	}

	private SettingChangeListener valueListener = new SettingChangeListener() {

		@Override
		public void onSettingChanged(final String module, final String key,
				final String value) {
			// The loading dialog is dismissed in the UI runnable below whether or not the device
			// accepts the change.
			final LoadingDialog loading = new LoadingDialog(activity, true, false);
			loading.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					S5SettingRet ret = new S5SettingRet();
					// Blocks the worker until the device replies. A null reply leaves ret as
					// constructed.
					JSONObject json = activity.application.deviceManager.sendCommandSync(2, value, key, module);
					if (json != null) {
						ReflectionUtils.populateFromJson(json, ret);
					}
					
					if (ret.rval == 0) {
						// reload the ability; the item list is rebuilt on the UI thread
						S5SettingFragment.fetchAbilityDetail(activity.application.deviceManager, ability);
					}
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loading.dismiss();
							if (ret.rval == 0) {
								// rebuild the item list without its first entry
								items.clear();
								S5SettingFragment.buildItems(ability, items);
								if(items.size() > 0){
									items.remove(0);
								}
							}
							// Resizes only when the row count differs from the last resize. For
							// example, 12 rows going to 14 triggers a resize, while 12 staying 12
							// does not.
							int newCount = items.size();
							boolean changed = (lastItemCount != newCount);
							if (changed) {
								updateListHeight();
							}
							// valueAdapter exists only in single-option mode, so it takes
							// precedence over listAdapter.
							if(valueAdapter != null)
								valueAdapter.notifyDataSetChanged();
							else if(listAdapter != null)
								listAdapter.notifyDataSetChanged();
						}
					});
					
				}
			}).start();
		}
	};
	private SettingChangeListener optionListener = new SettingChangeListener() {

		@Override
		public void onSettingChanged(final String module, final String key, final String value) {
			final LoadingDialog loading = new LoadingDialog(activity, true, false);
			loading.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					S5SettingRet ret = new S5SettingRet();
					JSONObject json = activity.application.deviceManager.sendCommandSync(2, value, key, module);
					if (json != null) {
						ReflectionUtils.populateFromJson(json, ret);
					}
					if(ret.rval == 0){
						// Moves the check mark only after the device accepts the value. An unknown
						// value falls back to index 0.
						selectedIndex = indexOf(value);
					}
					// Dismissal is posted on every outcome, but the refresh below is posted only
					// on success.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loading.dismiss();
						}
					});
					if (ret.rval == 0) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								int newCount = items.size();
								boolean changed = (lastItemCount != newCount);
								if (changed) {
									updateListHeight();
								}
								if(valueAdapter != null)
									valueAdapter.notifyDataSetChanged();
								else if(listAdapter != null)
									listAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		
			
		}
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the first item's sub-options. parentKey goes in as the module and
			// key as the key, matching the argument order of onSettingChanged.
			optionListener.onSettingChanged(items.get(0).parentKey, items.get(0).key, items.get(0).subOptions.get(position));
		}
	};

	// limits the list to 10.4 visible rows
	private void updateListHeight() {
		// Compares an int with 10.4f, so the height is capped from 11 rows up and left unchanged
		// otherwise. Example: a 60 px item height gives (int)(10.4 * 61) = 634 px.
		ViewGroup.LayoutParams layParams = settingList.getLayoutParams();
		if (items.size() > 10.4f) {
			layParams.height = (int) (10.4f * (getContext().getResources().getDimensionPixelSize(R.dimen.s5settinh_item1_height) + 1));
		} 
		
		settingList.setLayoutParams(layParams);
		// Recorded so later refreshes skip resizing while the count stays the same.
		lastItemCount = items.size();
	}
	
	// limits the option list to 10.4 visible rows
	private void updateOptionListHeight() {
		ViewGroup.LayoutParams layParams = settingList.getLayoutParams();
		// Same cap as updateListHeight, counted over the first row's sub-options.
		if (items.get(0).subOptions.size() > 10.4f) {
			layParams.height = (int) (10.4f * (getContext().getResources().getDimensionPixelSize(R.dimen.s5settinh_item1_height) + 1));
		} 
		
		settingList.setLayoutParams(layParams);
		lastItemCount = items.get(0).subOptions.size();
	}

    /**
     * Dismisses the dialog handed in, then sends the value through valueListener with parentKey as
     * the module.
     */
    DialogCallback dialogListener = new DialogCallback() {
        @Override
        public void onDialogConfirmed(String parentKey, String key,
            String value, Dialog dlg) {
            dlg.dismiss();
            valueListener.onSettingChanged(parentKey, key, value);
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_setting);
		settingList = (ListView) findViewById(R.id.list_setting);
		TextView title = (TextView) findViewById(R.id.text_title);
        // Without options no adapter is set, and only the title and the close button work.
        if (ability.options != null && ability.options.length > 0) {
            if (ability.options.length == 1) {
    			valueAdapter = new OptionAdapter();
    			// Must run before the adapter is attached, so the first bind marks the row's
    			// current value.
    			selectedIndex = indexOf(items.get(0).value);
				updateOptionListHeight();
				currentKey = items.get(0).key;
    			valueAdapter.notifyDataSetChanged();
    			settingList.setAdapter(valueAdapter);
    			settingList.setOnItemClickListener(itemClickListener);
			} else {
				// Row clicks go to listItemListener and switch clicks to clickListener, and both
				// report to valueListener.
				listAdapter = new SettingAdapter(items, LayoutInflater.from(getContext()), clickListener);
				settingList.setAdapter(listAdapter);
				settingList.setOnItemClickListener(listItemListener);
				updateListHeight();
				listAdapter.notifyDataSetChanged();
			}
		}
        title.setText(S5CameraActivity.translate(currentKey));
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	class OptionViewHolder {
		TextView textView;
		ImageView imageView;
	}
	
	class OptionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
	        // One row per sub-option of the first row.
	        return items != null ? items.get(0).subOptions.size() : 0;
		}

		@Override
		public Object getItem(int position) {
	        return items.get(0).subOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
	        return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        final OptionViewHolder holder;
	        View retView = convertView;
	        // Inflates and tags a holder only for new views. Recycled views reuse their tag.
	        if (convertView == null) {
	            retView = LayoutInflater.from(activity).inflate(R.layout.s5setting_value_list_item, null);
	            holder = new OptionViewHolder();
	            holder.textView = (TextView) retView.findViewById(R.id.text_setting_value);
	            holder.imageView = (ImageView) retView.findViewById(R.id.image_selected);
	            retView.setTag(holder);
	        } else {
	            holder = (OptionViewHolder) retView.getTag();
	        }
	        String str = items.get(0).subOptions.get(position);
	        str = S5CameraActivity.translate(str);
	        holder.textView.setText(str);
	        // The mark is set to GONE on every other row, so a recycled view never keeps a stale
	        // check.
	        if (selectedIndex == position) {
	            holder.imageView.setVisibility(View.VISIBLE);
	        } else {
	            holder.imageView.setVisibility(View.GONE);
	        }

	        return retView;
		}
		
	}

}
