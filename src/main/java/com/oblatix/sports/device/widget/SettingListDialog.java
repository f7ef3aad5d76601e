/*
 * Lists the child settings of one parent with their current values. createAndShow fetches each
 * key's ability with request type 1 on a worker thread and shows the dialog only afterwards. Only
 * SwitchCheck rows react to taps: after confirmation they send request type 2 with "Yes". On
 * success the abilities are reloaded, Format also clears the image and media caches, and the rows
 * are rebound on the UI thread.
 */
package com.oblatix.sports.device.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.gallery.util.CacheManager;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.data.GetS5SettingAbilityResult;
import com.oblatix.sports.device.data.S5SettingRet;
import com.oblatix.sports.http.ReflectionUtils;
import com.oblatix.sports.social.eventbus.base.CameraFormateEvent;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.LoadingDialog;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class SettingListDialog extends Dialog implements AdapterView.OnItemClickListener {

	private BaseActivity activity;

	private ListView listView = null;
	/**
	 * Setting keys in display order, one row each.
	 */
	ArrayList<String> values = null;
	SettingAdapter adapter = new SettingAdapter();
	/**
	 * Maps each key to its fetched info. The whole map is replaced on reload, and keys without a
	 * reply show an empty value.
	 */
	HashMap<String, SettingItemInfo> itemInfos = new HashMap<String, SettingItemInfo>();
	String title;
	String parentKey;
	LayoutInflater inflater;

	private SettingListDialog(ArrayList<String> values, String title, String parentKey,
			BaseActivity activity) {
		super(activity, R.style.CommonDialog);
		this.activity = activity;
		this.values = values;
		this.title = title;
		this.parentKey = parentKey;
		this.inflater = LayoutInflater.from(activity);
	}

    /**
     * Request type 1 queries one setting's ability. Here key travels as the param and parentKey
     * as the tier. Returns null when there is no response.
     */
    private GetS5SettingAbilityResult fetchAbility(String key, String parentKey) {
        JSONObject json = activity.application.deviceManager.sendCommandSync(1, key, null, parentKey);
        GetS5SettingAbilityResult r = null;
        if (json != null) {
            r = new GetS5SettingAbilityResult();
            ReflectionUtils.populateFromJson(json, r);            
        }
        return r;
    }

	
	public static SettingListDialog createAndShow(ArrayList<String> values, String title,
			String parentKey, BaseActivity activity) {
		// The constructor is private, so this is the only entry point, and it loads the data
		// before showing.
		final SettingListDialog dlg = new SettingListDialog(values, title, parentKey, activity);
		final LoadingDialog loading = new LoadingDialog(activity, true, false);
		loading.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the worker thread, one blocking query per key in sequence.
				dlg.loadAbilities();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loading.dismiss();
						// Showing only after the load means the first bind already sees the filled
						// itemInfos.
						dlg.show();
					}
				});
			}
		}).start();
		
		return dlg;
	}
	
	/**
	 * Keys whose query gets no reply are left out of the map, and a repeated key overwrites its
	 * earlier entry.
	 */
	private void loadAbilities() {
		HashMap<String, SettingItemInfo> loaded = new HashMap<String, SettingItemInfo>();
		for (String value : values) {
			GetS5SettingAbilityResult ability = fetchAbility(value, parentKey);
			if (ability != null) {
				SettingItemInfo itemInfo = new SettingItemInfo();
				itemInfo.type = ability.optionsType;
				// switch items show no current value
				if ("SwitchCheck".equals(itemInfo.type)) {
					itemInfo.value = "";
				} else {
					itemInfo.value = ability.current;
				}
				itemInfo.options = ability.options;
				loaded.put(value, itemInfo);
			}
			
		}
		// swapped in whole, so the list never reads a half-filled map
		itemInfos = loaded;
	}

	/**
	 * Holds the displayed value, the allowed options and the options type of one key.
	 */
	class SettingItemInfo {
		public String value;
		public String[] options;
		public String type = null;
	}

	
	private void sendSetting(final String parentKey, final String key, final String value) {
		final LoadingDialog loading = new LoadingDialog(activity, true, false);
		loading.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				S5SettingRet ret = new S5SettingRet();
				JSONObject json = activity.application.deviceManager.sendCommandSync(2, value, key, parentKey);
				if (json != null) {
					ReflectionUtils.populateFromJson(json, ret);
				}
				// Reloads so the rows show the device's values after the change.
				if (ret.rval == 0) {
					loadAbilities();
					// after formatting the card, drop cached camera images and media data
					if ("Format".equals(key)) {
						CacheManager.clearCache(activity, "camera_imgcache");
						MediaDatabase.getInstance();
						MediaDatabase.clearCache();
					}
				}
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loading.dismiss();
						// Setting the adapter again rebinds every row against the new itemInfos.
						// This happens on every outcome.
						listView.setAdapter(adapter);
						if (ret.rval == 0 && "Format".equals(key)) {
							// Posted only after a successful Format, on the UI thread.
							EventBus.getDefault().post(new CameraFormateEvent());
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s5setting_list_dlg);
		TextView titleView = (TextView) findViewById(R.id.text_title);
		titleView.setText(S5CameraActivity.translate(title));
		listView = (ListView) findViewById(R.id.list_setting_value);
		adapter = new SettingAdapter();
		listView.setOnItemClickListener(this);
		// limits the list to 8.4 visible rows
		if (values.size() > 8.4f) {
			int height = (int) (8.4f * (getContext().getResources()
					.getDimensionPixelSize(R.dimen.s5settinh_item1_height) + 1));
			ViewGroup.LayoutParams lay = listView.getLayoutParams();
			lay.height = height;
			listView.setLayoutParams(lay);
		}
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final String key = values.get(position);
		// Keys without info, and any type other than SwitchCheck, ignore the tap.
		SettingItemInfo item = itemInfos.get(key);
		if (item != null) {
			if ("SwitchCheck".equals(item.type)) {
				String tip = S5CameraActivity.translate(key);
				// Format gets its own warning text instead of the translated key.
				if ("Format".equals(key)) {
					tip = activity.getResources().getString(R.string.format_sdcard);
				}
				ConfirmInfoDialog.createConfirmDialog(activity, tip, 
						activity.getString(R.string.ok), activity.getString(R.string.cancel), true, true, null,
						new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Case 1 confirms and sends "Yes", case 0 only closes the prompt, and
						// other ids do nothing.
						switch (v.getId()) {
						case 0:
							ConfirmInfoDialog.dismissDialog(activity);
							break;
						case 1:
							ConfirmInfoDialog.dismissDialog(activity);
							sendSetting(parentKey, key, "Yes");
							break;

						default:
							break;
						}
					}
				});
			}
		}
	}
	

	class SettingAdapter extends BaseAdapter {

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
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final SettingViewHolder holder;
			View retView = convertView;
			if (convertView == null) {
				retView = inflater.inflate(R.layout.s5setting_item4, null);
				holder = new SettingViewHolder();
				holder.keyView = (TextView) retView.findViewById(R.id.text_setting_key);
				holder.valueView = (TextView) retView.findViewById(R.id.text_setting_value);
				retView.setTag(holder);
			} else {
				holder = (SettingViewHolder) retView.getTag();
			}
			String key = values.get(position);
			SettingItemInfo item = itemInfos.get(key);
			holder.keyView.setText(S5CameraActivity.translate(key));
			// Shows empty text when there is no info or no value. SwitchCheck rows always get ""
			// from loadAbilities.
			if (item != null && item.value != null) {
				holder.valueView.setText(S5CameraActivity.translate(item.value));
			} else {
				holder.valueView.setText("");
			}
			return retView;
		}
		
	}
	
	class SettingViewHolder {
		TextView keyView;
		TextView valueView;
	}

}
