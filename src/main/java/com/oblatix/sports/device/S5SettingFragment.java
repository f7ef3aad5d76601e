/*
 * Shows a device's settings as a flat list and sends changes back to it. When the view is created,
 * a worker thread asks the device for its top-level setting keys (command 1) and fetches each
 * key's options (command 3). It then flattens them into SettingItem rows and hands them to
 * SettingAdapter on the UI thread. Taps reach SwitchClickListener or ItemClickListener, which open
 * a dialog or pick a value and pass module, key and value to changeListener. That listener sends
 * command 2 on a worker thread, refetches the changed ability on success and rebuilds the rows.
 * The items list is shared by the fragment, the adapter and the item-click listener, so it is
 * cleared and refilled in place and never replaced.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceConnection;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.device.data.GetS5SettingAbilityResult;
import com.oblatix.sports.device.data.S5SettingAbility;
import com.oblatix.sports.device.data.S5SettingRet;
import com.oblatix.sports.device.widget.SettingListDialog;
import com.oblatix.sports.device.widget.SetValueDialog;
import com.oblatix.sports.device.widget.ValueListDialog;
import com.oblatix.sports.http.ReflectionUtils;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class S5SettingFragment extends Fragment {
	/**
	 * Set in onAttach, which the framework calls before onCreateView, so the listeners and device
	 * access below can rely on it.
	 */
	private S5SettingActivity activity;
	private LayoutInflater inflater;
	private View.OnClickListener switchListener;
	private S5SettingFragment.ItemClickListener itemClickListener;
	private SettingAdapter adapter = null;
	private ListView listView;

	/**
	 * The same list object is handed to SettingAdapter and ItemClickListener, so every change made
	 * here is seen by both without passing it again.
	 */
	private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	/**
	 * Top-level abilities in the order the device listed their keys; rows are rebuilt from these
	 * after every successful change.
	 */
	ArrayList<S5SettingAbility> abilities = new ArrayList<S5SettingAbility>();

	/**
	 * Maps a child ability to the row layout used by SettingAdapter: Title gives 0, Switch gives
	 * 2, SwitchCheck gives 3, and a Value without "settable" permission gives 4 (a read-only value
	 * row). Everything else falls to 1. For example, optionsType "Value" with permission
	 * "settable" gives 1, and "ListChild" also gives 1.
	 */
	public static int getViewType(S5SettingAbility.ChildAbility ability) {
		int ret = 1;
		if ("Title".equals(ability.optionsType)) { // title
			ret = 0;
		} else if ("Switch".equals(ability.optionsType)) { // On/Off
			ret = 2;
		} else if ("SwitchCheck".equals(ability.optionsType)) { // Yes/No
			ret = 3;
		} else if ("Value".equals(ability.optionsType) && !"settable".equals(ability.permission)) {
			ret = 4;
		}

		return ret;
	}

	/**
	 * Blocks on the device round trip, so it is only called from worker threads; a null reply from
	 * the device yields null instead of an empty result.
	 */
	private GetS5SettingAbilityResult getAbilityResult(String param, String tier) {
		GetS5SettingAbilityResult result = null;

		// command 1: query the ability list
		JSONObject ret = activity.application.deviceManager.sendCommandSync(1, param, null,
				tier);
		if (ret != null) {
			result = new GetS5SettingAbilityResult();
			ReflectionUtils.populateFromJson(ret, result);
		}
		return result;
	}

	/**
	 * Linear search by mKey that returns the first match, or null when no ability has that key;
	 * refreshAbility accepts the null and does nothing.
	 */
	private S5SettingAbility findAbility(String key) {
		S5SettingAbility ret = null;

		for (Iterator<S5SettingAbility> iter = abilities.iterator(); iter.hasNext();) {
			S5SettingAbility ability = iter.next();
			if (ability.mKey.equals(key)) {
				ret = ability;
				break;
			}
		}

		return ret;
	}

	/**
	 * Issues one command 1 followed by one command 3 per returned key, so N keys cost N+1 blocking
	 * round trips. A null reply or a nonzero rval leaves abilities untouched and the list shows no
	 * rows.
	 */
	private void loadAbilities() {
		GetS5SettingAbilityResult ret = getAbilityResult("Setup", "Main");
		if (ret != null && ret.rval == 0) {
			for (String key : ret.options) {
				S5SettingAbility ability = new S5SettingAbility(key);
				abilities.add(ability);
				refreshAbility(ability);
			}
		}
	}

	/**
	 * Fills the ability's own fields from the reply first, so rval is known before the options
	 * array is read. The options array is assigned here only when rval is 0 and the reply holds a
	 * non-empty "options" array; each element becomes a ChildAbility filled by reflection.
	 */
	public static void fetchAbilityDetail(DeviceConnection deviceManager, S5SettingAbility ability) {
		if (deviceManager != null && ability != null) {
			// command 3: query the options of one ability
			JSONObject ret = deviceManager.sendCommandSync(3, ability.mKey, null,
					"Setup");
			if (ret != null) {
				ReflectionUtils.populateFromJson(ret, ability);

				// Parse child abilities
				JSONArray arr = null;
				if (ability.rval == 0) {
					arr = ret.optJSONArray("options");
				}

				if (arr != null) {
					int count = arr.length();
					if (count > 0) {
						ability.options = new S5SettingAbility.ChildAbility[count];
						for (int i = 0; i < count; i++) {
							ability.options[i] = new S5SettingAbility.ChildAbility();
							ReflectionUtils.populateFromJson(arr.optJSONObject(i), ability.options[i]);
						}
					}
				}
				Logger.debug("haha", ability.rval + "");

			}
		}
	}

	private void refreshAbility(S5SettingAbility ability) {
		if (ability != null) {
			fetchAbilityDetail(activity.application.deviceManager, ability);
		}
	}

	/**
	 * Appends a header row (depth 0, viewType 0, parentKey "Setup") and then one depth-1 row per
	 * child. Each child's parentKey is ability.param, which later reaches changeListener as the
	 * module. An ability with 3 children adds 4 rows; one with null or empty options adds none. A
	 * current value of "N/A" or null is shown as an empty string.
	 */
	public static void buildItems(S5SettingAbility ability, ArrayList<SettingItem> items) {
		if (ability != null && items != null && ability.options != null && ability.options.length > 0) {
			SettingItem item0 = new SettingItem(0);
			item0.parentKey = "Setup";
			item0.key = ability.param;
			item0.value = "";
			item0.viewType = 0;
			items.add(item0);
			for (S5SettingAbility.ChildAbility ca : ability.options) {
				SettingItem item1 = new SettingItem(1);
				item1.parentKey = ability.param;
				item1.key = ca.param;
				item1.settable = "settable".equals(ca.permission);
				item1.isListChild = "ListChild".equals(ca.optionsType);
				item1.value = ("N/A".equals(ca.current) || ca.current == null) ? "" : ca.current;
				item1.type = ca.optionsType;
				item1.viewType = getViewType(ca);
				if (ca.options != null) {
					for (String s : ca.options) {
						item1.subOptions.add(s);
					}
				}
				items.add(item1);
			}
		}
	}

	/**
	 * Example: abilities with 2 and 3 children make buildItems add 3 and then 4 rows, and removing
	 * each header leaves 5 depth-1 rows. The list is refilled in place so the adapter and
	 * ItemClickListener keep seeing it.
	 */
	private void rebuildItems() {
		items.clear();
		for (S5SettingAbility a : abilities) {
			int start = items.size();
			buildItems(a, items);
			// Drops the header row that buildItems has just appended for this ability.
			if (items.size() > start) {
				items.remove(start);
			}
		}
	}

	/**
	 * The module argument is the row's parentKey, and key is the row's own key; a value that is
	 * not accepted by the device still triggers a redraw, but the rows are not rebuilt.
	 */
	private SettingChangeListener changeListener = new SettingChangeListener() {
		@Override
		public void onSettingChanged(final String module, final String key, final String newValue) {
			final LoadingDialog progress = new LoadingDialog(activity, true, false);
			progress.show();
			final S5SettingRet result = new S5SettingRet();
			// sendCommandSync blocks, so the set command and the follow-up refetch run on a worker
			// thread. Rebuilding the adapter's rows, dismissing the dialog and notifying the adapter
			// go back to the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// command 2: set an ability value
					JSONObject ret = activity.application.deviceManager.sendCommandSync(2,
							newValue, key, module);
					if (ret != null) {
						ReflectionUtils.populateFromJson(ret, result);
					}
					// Once the host activity is destroyed, the refetch and every UI update are
					// skipped, so no dialog or adapter of a dead screen is touched.
					if (activity != null && !activity.destroyed) {
						if (result.rval == 0) {
							// Refetches only the ability whose mKey equals the module, so just
							// that group's values are reread from the device before the rows are
							// rebuilt.
							S5SettingAbility ability = findAbility(module);
							refreshAbility(ability);
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								if (result.rval == 0) {
									rebuildItems();
								}
								// Runs on failure too, so the list is redrawn from the unchanged
								// rows.
								adapter.notifyDataSetChanged();
								if ("Set Date And Time".equals(key) && result.rval == 0) {
									ToastUtil.showToast(activity, R.string.setting_success);
								}
							}
						});
					}
				}
			}).start();
		}
	};

	/**
	 * The adapter is created at once but set on the list only after loading ends on the worker
	 * thread, so the list stays empty behind the loading dialog until all abilities are fetched.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		View rootView = inflater.inflate(R.layout.s5setting_fragment, null);
		listView = (ListView) rootView.findViewById(R.id.list_setting);
		listView.setOnItemClickListener(itemClickListener);
		adapter = new SettingAdapter(items, this.inflater, switchListener);

		final LoadingDialog progress = new LoadingDialog(activity, false, false);
		progress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadAbilities();
				rebuildItems();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						listView.setAdapter(adapter);
					}
				});
			}
		}).start();

		return rootView;
	}

	@Override
	public void onAttach(Activity hostActivity) {
		super.onAttach(hostActivity);
		// The cast requires the host to be an S5SettingActivity; any other host throws
		// ClassCastException here.
		activity = (S5SettingActivity) hostActivity;
		switchListener = new SwitchClickListener(activity, changeListener);
		itemClickListener = new S5SettingFragment.ItemClickListener(activity, changeListener, items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Which fields are filled depends on the row's viewType: valueView only for types 1 and 4,
	 * switchView only for type 2.
	 */
	static class ViewHolder {
		TextView keyView;
		TextView valueView;
		ImageView switchView;
	}

	/**
	 * depth 0 marks a group header and depth 1 a child setting. subOptions holds the choices
	 * offered by the list dialogs, and type keeps the raw optionsType for ItemClickListener.
	 */
	public static class SettingItem {

		public SettingItem(int depth) {
			super();
			this.depth = depth;
			this.subOptions = new ArrayList<String>();
		}

		public boolean isListChild = false;
		public String parentKey;
		public String key;
		public String type = null;
		public String value;
		public int viewType = -1;
		public int depth = -1;
		public boolean settable = false;
		public ArrayList<String> subOptions;
	}

	public interface SettingChangeListener {
		public void onSettingChanged(String module, String key, String value);
	}

	/**
	 * Dialogs call this when the user confirms, passing the dialog so the callback can dismiss it
	 * before forwarding the value.
	 */
	public interface DialogCallback {
		public void onDialogConfirmed(String parentKey, String key, String value, Dialog dialog);
	}

	/**
	 * Reads the SettingItem that getView stored in the switch image's tag. "On" becomes "Off", and
	 * any other value, including an empty one, becomes "On".
	 */
	public static class SwitchClickListener implements View.OnClickListener {
		private Activity activity;
		private S5SettingFragment.SettingChangeListener listener;

		public SwitchClickListener(Activity activity, S5SettingFragment.SettingChangeListener listener) {
			super();
			this.activity = activity;
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			SettingItem item = (SettingItem) v.getTag();
			if ("On".equals(item.value)) {
				listener.onSettingChanged(item.parentKey, item.key, "Off");
			} else {
				listener.onSettingChanged(item.parentKey, item.key, "On");
			}
		}
	}

	public static class ItemClickListener implements AdapterView.OnItemClickListener {

		DialogCallback dialogCallback = new DialogCallback() {

			@Override
			public void onDialogConfirmed(String parentKey, String key, String value, Dialog dialog) {
				dialog.dismiss();
				listener.onSettingChanged(parentKey, key, value);
			}
		};
		private BaseActivity activity;
		private SettingChangeListener listener;
		private ArrayList<SettingItem> items;

		public ItemClickListener(BaseActivity activity, SettingChangeListener listener, ArrayList<SettingItem> items) {
			super();
			this.activity = activity;
			this.listener = listener;
			this.items = items;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions index the shared items list directly, so the list must not change between
			// drawing and the click.
			final SettingItem item = items.get(position);
			if (item.depth == 0) {
				// 第一层竟然不能点击。。
			} else {
				// This check comes before settable, so a list child opens its selection dialog
				// even when the device marks it as not settable.
				if (item.isListChild) {
					// 第二层并且有子项。 弹出子项选择菜单
					Logger.debug("haha", item.key + " ----has sub options");
					SettingListDialog.createAndShow(item.subOptions, item.key, item.parentKey, activity);

				} else { // item.depth == 1
					// 第二层， 并且>是可以设置的。 这两种条件都满足就能设置了
					if (item.settable) {

						// The confirm dialog's button with id 1 sends "Yes", and id 0 only closes
						// the dialog; nothing here sends "No".
						if ("SwitchCheck".equals(item.type)) {
							String translated = S5CameraActivity.translate(item.key);
							ConfirmInfoDialog.createConfirmDialog(activity, translated, activity.getString(R.string.ok),
									activity.getString(R.string.cancel), true, true, null, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											switch (v.getId()) {
											case 0:
												ConfirmInfoDialog.dismissDialog(activity);
												break;
											case 1:
												ConfirmInfoDialog.dismissDialog(activity);
												listener.onSettingChanged(item.parentKey, item.key, "Yes");
												break;
											}

										}
									});

						} else if ("Value".equals(item.type)) {
							if ("Set Date And Time".equals(item.key)) {
								// No dialog is shown here: the phone's current time, formatted with
								// Latin digits, is sent to the device at once.
								Date date = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
								String format = sdf.format(date);
								ConfirmInfoDialog.dismissDialog(activity);
								listener.onSettingChanged(item.parentKey, item.key, format);

							} else {
								// 数值型 ，需要弹出面板输入

								String value = item.value;
								// Starts from the row's current value; confirming goes through
								// dialogCallback, which dismisses the dialog and forwards the
								// value.
								new SetValueDialog(activity, item.key, value, item.parentKey, dialogCallback).show();
							}

						} else if ("Switch".equals(item.type)) {
							// 给每个控件都设置了一个listener，所以此处不需要再给整个item设置。 否则会有重复。
						} else {
							// 数值型 。类似上面的type==Value。
							if (item.subOptions != null && item.subOptions.size() > 0) {
								new ValueListDialog(item.subOptions, item.key, item.value, item.parentKey, activity,
										dialogCallback).show();
							}
						}
					} else {
						// no operation. can not setting 2-level item by itself
					}
				}
			}

		}
	}

	public static class ItemViewType {
	}

	/**
	 * Holds the fragment's own items list, so notifyDataSetChanged after rebuildItems is enough to
	 * show the new rows.
	 */
	public static class SettingAdapter extends BaseAdapter {

		ArrayList<SettingItem> items;
		LayoutInflater inflater;
		View.OnClickListener clickListener;

		public SettingAdapter(ArrayList<SettingItem> items, LayoutInflater inflater, View.OnClickListener switchListener) {
			super();
			this.items = items;
			this.inflater = inflater;
			this.clickListener = switchListener;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Only when the UI language code ends with "it" is the device's "yyyy-MM-dd HH:mm:ss" text
		 * reordered to "dd-MM-yyyy HH:mm:ss". Text that fails to parse is logged and returned
		 * unchanged, as is every value for other languages.
		 */
		private String formatDate(String time) {

			Locale locale = DomorApplication.getInstance().getContext().getResources().getConfiguration().locale;
			// 获取当前的本地化类型
			String language = locale.getLanguage(); // 获取当前本地化类型所使用的语言代码。

			if (language.endsWith("it")) {
				SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat output = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String textDate = time;
				try {
					Date java_date = input.parse(textDate);
					textDate = output.format(java_date);
					if (TextUtils.isEmpty(textDate)) {
						textDate = time;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				return textDate;

			} else {
				return time;
			}

		}

		@Override
		public long getItemId(int position) {
			// Ids are positions shifted by one, so the first row has id 1.
			return position + 1;
		}

		/**
		 * ListView only hands back a recycled view from a row with the same item view type, and
		 * that type is viewType, so the stored holder always matches the layout inflated for it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingItem item = items.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				if (item.viewType == 0) {
					convertView = inflater.inflate(R.layout.s5setting_item0, null);
					viewHolder.keyView = (TextView) convertView.findViewById(R.id.text_setting_key);

				} else if (item.viewType == 1) {
					convertView = inflater.inflate(R.layout.s5setting_item1, null);
					viewHolder.keyView = (TextView) convertView.findViewById(R.id.text_setting_key);
					viewHolder.valueView = (TextView) convertView.findViewById(R.id.text_setting_value);
				} else if (item.viewType == 2) {
					convertView = inflater.inflate(R.layout.s5setting_item2, null);
					viewHolder.keyView = (TextView) convertView.findViewById(R.id.text_setting_key);
					viewHolder.switchView = (ImageView) convertView.findViewById(R.id.btn_switch);
				} else if (item.viewType == 3) {
					convertView = inflater.inflate(R.layout.s5setting_item3, null);
					viewHolder.keyView = (TextView) convertView.findViewById(R.id.text_setting_key);
				} else if (item.viewType == 4) {
					convertView = inflater.inflate(R.layout.s5setting_item4, null);
					viewHolder.keyView = (TextView) convertView.findViewById(R.id.text_setting_key);
					viewHolder.valueView = (TextView) convertView.findViewById(R.id.text_setting_value);
				} else if (item.viewType == 5) {
					convertView = inflater.inflate(R.layout.s5setting_item5, null);
					viewHolder.keyView = (TextView) convertView.findViewById(R.id.text_setting_key);
				}

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (item.viewType == 0) {
				viewHolder.keyView.setText(S5CameraActivity.translate(item.key));
			} else if (item.viewType == 1) {
				viewHolder.keyView.setText(S5CameraActivity.translate(item.key));
				// The date-and-time row is translated first and then reformatted for the locale by
				// formatDate.
				if (item.key.equals("Set Date And Time")) {
					viewHolder.valueView.setText(formatDate(S5CameraActivity.translate(item.value)));
				} else {
					viewHolder.valueView.setText(S5CameraActivity.translate(item.value));

				}
			} else if (item.viewType == 2) {
				viewHolder.keyView.setText(S5CameraActivity.translate(item.key));
				if ("On".equals(item.value)) {
					viewHolder.switchView.setImageResource(R.drawable.on_1_normal);
				} else {
					viewHolder.switchView.setImageResource(R.drawable.off_1_normal);
				}
				// The tag tells SwitchClickListener which row's value to toggle, since one
				// listener serves every switch.
				viewHolder.switchView.setTag(item);
				if (clickListener != null) {
					viewHolder.switchView.setOnClickListener(clickListener);
				}
			} else if (item.viewType == 3) {
				viewHolder.keyView.setText(S5CameraActivity.translate(item.key));
			} else if (item.viewType == 4) {
				viewHolder.keyView.setText(S5CameraActivity.translate(item.key));
				viewHolder.valueView.setText(S5CameraActivity.translate(item.value));
			} else if (item.viewType == 5) {
				viewHolder.keyView.setText(S5CameraActivity.translate(item.key));
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must exceed the largest viewType, because getItemViewType returns viewType directly
			// and ListView needs each type to be below this count; types run from 0 to 5.
			return 6;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).viewType;
		}

	}
}
