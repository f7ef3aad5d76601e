/*
 * Shows S5SettingFragment under a top bar; the back key and the left top-bar button both pop the
 * fragment back stack and leave the screen only when the stack is empty.
 */
package com.oblatix.sports.device;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

import org.json.JSONObject;

public class S5SettingActivity extends BaseActivity implements Topbar.OnTopbarClickListener {

    private Topbar topbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s5setting);

        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setOnTopbarClickListener(this);
        topbar.setTitle(R.string.camera_setting);

        S5SettingFragment settings = new S5SettingFragment();
        // The first fragment is not added to the back stack, so with no later entries back leaves
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.empty_frame, settings).commit();
    }

    /**
     * Both JSON hooks return false, treating every message and response as not handled here.
     */
    @Override
    protected boolean onJsonMessage(JSONObject msg) {
        return false;
    }

    @Override
    protected boolean onJsonResponse(JSONObject msg, int responseFor, int resultCode) {
        return false;
    }

    /**
     * Pops one fragment if any is stacked; otherwise it unregisters the listener before leaving,
     * so no responses reach a closing screen.
     */
    public void goBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            unregisterListener();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLeftClick() {
        goBack();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
