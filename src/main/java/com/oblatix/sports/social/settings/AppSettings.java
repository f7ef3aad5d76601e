/*
 * Settings screen showing a three-row list, where tapping a row opens the matching screen: the
 * connection help page, the firmware check and download screen, or the service agreement. onCreate
 * loads the layout, wires the top bar and the version label, then initViews attaches the adapter
 * and fills the version text. The onEventMainThread handlers only call notifyDataSetChanged. That
 * redraw makes getView read FirmwareUpgradeChecker's upgrade flag again, which shows or hides the
 * animated tip on the firmware row.
 */
package com.oblatix.sports.social.settings;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.data.FlagHolder;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

/**
 * App's setting's activity.
 * 
 */
public class AppSettings extends RootActivity implements
		AdapterView.OnItemClickListener, Topbar.OnTopbarClickListener {

	private TextView versionView;
	private ListView listView;
	private SettingsAdapter adapter;
	private Topbar topbar;
	private LayoutInflater inflater = null;

	/**
	 * Row order comes from this array, and both the adapter and onItemClick index it by position,
	 * so the two stay in step when entries are added or reordered.
	 */
	private Integer[] itemTitles = new Integer[] {
			R.string.help_to_connect_camera,
			R.string.camera_firmware_upgrade,
			R.string.service_agreement
			};

	/**
	 * Must run after versionView is assigned in onCreate, otherwise the setText call below throws
	 * a NullPointerException. The label reads as the version string resource, then ": V", then the
	 * app version name.
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.list_setting);
		adapter = new SettingsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		versionView.setText(getResources().getString(R.string.version) + ": V"
				+ Util.getAppVersionName());
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightClick() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_settings);
		inflater = LayoutInflater.from(this);

		topbar = (Topbar) findViewById(R.id.topbar);
		topbar.setTitle(R.string.infos);
		topbar.setOnTopbarClickListener(this);
		versionView = (TextView) findViewById(R.id.app_version_name);
		// Runs last because initViews uses versionView, which is looked up just above.
		initViews();
	};

	/**
	 * The FlagHolder content is ignored; the redraw alone re-reads the upgrade flag for the
	 * firmware row.
	 */
	public void onEventMainThread(FlagHolder holder) {
		adapter.notifyDataSetChanged();
	};

	public void onEventMainThread(DownLoadFirmWareEvent event) {
		// Every state other than 3 is ignored, so progress updates do not redraw the list.
		if (event.state == 3) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position is mapped back to its title resource ID, and the switch branches on
		// that ID rather than on the position.
		int title = itemTitles[position];
		switch (title) {
		case R.string.help_to_connect_camera: {
			Intent intent = new Intent(AppSettings.this,
					ConnectHelpHtmlActivity.class);
			intent.putExtra("need_auth_redir", false);
			// The help page comes from the app's bundled assets, and the title extra supplies the
			// heading text.
			intent.setData(Uri.parse("file:///android_asset/guide/index.html?"));
			intent.putExtra("title", getResources().getString(R.string.help_to_connect_camera));
			startActivity(intent);
		}
			break;
		case R.string.camera_firmware_upgrade: {
			Intent intent = new Intent(AppSettings.this,
					DeviceFirmWareCheckDownLoadActivity.class);
			startActivity(intent);

		}
			break;
		case R.string.service_agreement: {
			Intent intent = new Intent(AppSettings.this,
					RegisterDealActivity.class);
			startActivity(intent);
		}
			break;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads itemTitles from the enclosing activity, so the count always equals the array length,
	 * which is 3 here.
	 */
	class SettingsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemTitles.length;
		}

		@Override
		public Integer getItem(int position) {
			return itemTitles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingsViewHolder holder;
			// A new row is inflated only when no recycled view is given, and its child views are
			// cached in a holder kept in the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_settings_item, null);
				holder = new SettingsViewHolder();
				holder.keyText = (TextView) convertView
						.findViewById(R.id.text_key);
				holder.nextArrow = (ImageView) convertView
						.findViewById(R.id.next_settings);
				holder.upgradeTip = (ImageView) convertView
						.findViewById(R.id.img_device_upgrade_tip);
				holder.valueText = (TextView) convertView
						.findViewById(R.id.text_value);
				convertView.setTag(holder);
			} else {
				holder = (SettingsViewHolder) convertView.getTag();
			}

			Integer titleId = getItem(position);
			// The Integer titleId is unboxed for the comparison. The tip shows only on the
			// firmware row, and only while the upgrade flag is set; getDrawable is cast to
			// AnimationDrawable and started.
			if (titleId == R.string.camera_firmware_upgrade && 
					FirmwareUpgradeChecker.getInstance().getUpgradeFlag()) {
				holder.upgradeTip.setVisibility(View.VISIBLE);
				AnimationDrawable drawable = (AnimationDrawable) holder.upgradeTip
						.getDrawable();
				drawable.start();
			} else {
				// Recycled rows may previously have shown the tip, so every other case hides it
				// explicitly.
				holder.upgradeTip.clearAnimation();
				holder.upgradeTip.setVisibility(View.GONE);
			}

			holder.keyText.setText(titleId);			
			return convertView;
		}
	}

	class SettingsViewHolder {
		public TextView keyText;
		public TextView valueText;
		public ImageView nextArrow;
		public ImageView upgradeTip;
	}
}
