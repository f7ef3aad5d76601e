/*
 * Base screen that ties an activity to the application's device manager: it registers a listener
 * in onResume and removes it in onStop, so device messages reach a screen only between those
 * calls. The listener feeds state changes into onStatusChanged, handles SD card and power-off
 * notifications itself, and passes every notification and response on to the subclass's
 * onJsonMessage and onJsonResponse. For the album, camera and settings screens it shows a
 * disconnect dialog leading back to MainActivity, and on power-off it posts a BooleanHolder event
 * and closes the album and settings screens.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.device.data.BooleanHolder;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends RootActivity
{
    /**
     * -1 until onCreate reads the real status; onStatusChanged treats 0 as the disconnected state.
     */
    public volatile int deviceStatus = -1;
    protected Handler mainHandler = new Handler();
    public DomorApplication application = null;
    
    public WaitObject waitObject = new WaitObject();
    public HashMap<String, String> params = new HashMap<String, String>();
    public volatile int responseCode = 0;
    public boolean destroyed = false;

    public void showToast(final int resId)
    {
        // Posted through mainHandler so it may be called from non-UI threads.
        mainHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
                ToastUtil.showToast(getActivity(), resId);
            }
        });
    }

    /**
     * Does nothing when the application or its device manager is missing.
     */
    public void sendRequest(final int msgId, final String param, final String type)
    {
        if (application != null && application.deviceManager != null)
        {
            application.deviceManager.sendCommand(msgId, param, type);
        }
    }
    
    /**
     * Hook run on the UI thread with the raw param of every non-empty SD card notice, after any
     * toast, including values other than the four handled ones.
     */
    public void onSdCardStatus(final String status)
    {
    }
    
    protected abstract boolean onJsonMessage(JSONObject json);
    
    protected abstract boolean onJsonResponse(JSONObject json, int operation, int errorCode);
    
    public void handleSdCardNotify(final JSONObject json)
    {
        // Parsing and toasts run on the UI thread; JSON without a "type" key, or any card notice
        // while isConnectedToDeviceWifi is false, is ignored.
        this.runOnUiThread(new Runnable() {
            public void run()
            {
                try
                {
                    if (json == null || !json.has("type"))
                    {
                        return;
                    }
    
                    String type = json.getString("type");
    
                    if (DeviceUtils.isConnectedToDeviceWifi() && type.equals("Notify_Sd_Card"))
                    {
                        String param = json.optString("param");
    
                        if (!TextUtils.isEmpty(param))
                        {
                            if (param.equals("remove"))
                            {
                                // sdcard removed
                                showToast(R.string.camera_sdcard_remove);
                                // Only remove and error also close the camera album; insert and
                                // full just show a toast.
                                finishIfCameraAlbum();
                            }
                            else if (param.equals("insert"))
                            {
                                // sdcard inserted
                                showToast(R.string.camera_sdcard_insert);
                            }
                            else if (param.equals("full"))
                            {
                                // sdcard full
                                showToast(R.string.camera_sdcard_full);
                            }
                            else if (param.equals("error"))
                            {
                                // sdcard error
                                showToast(R.string.camera_sdcard_error);
                                finishIfCameraAlbum();
                            }
                            onSdCardStatus(param);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void handlePowerOff(JSONObject json)
    {
        // Any notification type other than power-off is ignored here.
        if (json.optString("type").equals("Notify_Power_Off"))
        {
            // The connection is dropped on the listener's thread before the UI work is posted, so
            // it happens on every screen, not just the three checked below.
            DomorApplication.getInstance().deviceManager.disconnect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof CameraAlbum
                    		|| getActivity() instanceof S5SettingActivity
                    		|| getActivity() instanceof S5CameraActivity)
                    {
                    	// The event goes out through EventBus before the album or settings screen
                    	// finishes.
                    	EventBus.getDefault().post(new BooleanHolder(true));
                    	// All three screens post the event; the camera screen closes on the event itself.
                    	if(!(getActivity() instanceof S5CameraActivity)){
                    		finish();
                    	}
                    }
                }
            });
        }
    }
    
    /**
     * Returns false in every case. When the stored status is 0 and a different one arrives, only
     * the album, camera and settings screens store it and post the disconnect dialog; other
     * screens keep 0. Every other transition is simply stored. Example: 0 then 1 on CameraAlbum
     * stores 1 and shows the dialog; 2 then 0 just stores 0.
     */
    protected boolean onStatusChanged(final int state)
    {
        Logger.debug("BaseActivity",  this.toString() +
                "  current status = " + deviceStatus + "   new value =" + state);
        // disconnected
		if(deviceStatus == 0
				&& state != deviceStatus)
		{
			if (this instanceof CameraAlbum
					|| getActivity() instanceof S5CameraActivity
					|| getActivity() instanceof S5SettingActivity) {
				deviceStatus = state;
				mainHandler.post(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		    			showDisconnectDialog();
		    		}
		    	});
			}
		}
		else
		{
		    deviceStatus = state;
		}
		
        return false;
    }
    
    public void onCameraConnected()
    {
    }

    /**
     * Dismissed on any click; button id 1 also returns to MainActivity, clearing the screens above
     * it.
     */
    private void showDisconnectDialog()
    {
        Logger.debug("BaseActivity", this.toString() + " showDisConnectDialog ");
        ConfirmInfoDialog.createConfirmDialog(getActivity(), 
                        getActivity().getResources().getString(R.string.camera_disconnected),
                        getActivity().getResources().getString(R.string.ok), 
                        null, 
                        false, 
                        false, 
                        null, 
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                ConfirmInfoDialog.dismissDialog(getActivity());
                                switch(view.getId())
                                {
                                case 1:
                                    Intent intent = new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    getActivity().startActivity(intent);
                                break;

                                default:
                                break;
                                }
                            }
                        });
    }

    /**
     * Sends through sendWithToken when a device manager exists; otherwise the message is dropped.
     */
    public void forwardJson(JSONObject json)
    {
        if (application != null && application.deviceManager != null)
        {
            application.deviceManager.sendWithToken(json);
        }
    }
    
    /**
     * Returns this; the anonymous classes below use it in place of BaseActivity.this.
     */
    protected Activity getActivity()
    {
        return this;
    }
    
    protected void registerListener()
    {
        if (application != null && application.deviceManager != null)
        {
            application.deviceManager.addListener(eventListener);
        }
    }

    protected void unregisterListener()
    {
        if (application != null && application.deviceManager != null)
        {
            application.deviceManager.removeListener(eventListener);
        }
    }
    
    /**
     * The same instance is passed to addListener and removeListener, so registration and removal
     * refer to one object.
     */
    public ResponseListener2 eventListener = new ResponseListener2()
    {
        @Override
        public boolean onStateChanged(int state)
        {
            return onStatusChanged(state);
        }

        @Override
        public boolean onNotify(JSONObject json)
        {
            // The firmware download screen skips SD card and power-off handling, but every screen
            // still receives the notification through onJsonMessage, whose result is returned.
            if (!(BaseActivity.this instanceof DeviceFirmWareCheckDownLoadActivity))
            {
                handleSdCardNotify(json);
                handlePowerOff(json);

            }
            return onJsonMessage(json);

        }

        @Override
        public boolean onResponse(JSONObject json, int operation, int errorCode)
        {
            return onJsonResponse(json, operation, errorCode);
        }
    };
    
    /**
     * Finishes only the camera album, posted to the main thread; every other screen, the settings
     * screen included, stays open.
     */
    public void finishIfCameraAlbum()
    {
        if (getActivity() instanceof CameraAlbum)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    getActivity().finish();
                }
            });
        }
        else if (getActivity() instanceof S5SettingActivity)
        {
        	// S5SettingActivity is not finished here
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        application = DomorApplication.getInstance();
        // Without a device manager deviceStatus stays -1.
        if (application != null && application.deviceManager != null)
        {
            deviceStatus = DeviceUtils.getStatus();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.debug("BaseActivity",  "this =" + this.toString() + "onResume");

        // Registered on every resume and removed in onStop, so a stopped screen receives no device
        // callbacks.
        registerListener();
        
        if (this instanceof CameraAlbum
                || getActivity() instanceof S5SettingActivity
				|| this instanceof S5CameraActivity)
        {
            // The album, camera and settings screens check the link each time they return: when
            // the status is ok the onCameraConnected hook runs, otherwise the disconnect dialog
            // appears at once.
            if (DeviceUtils.isStatusOk())
            {
                onCameraConnected();
            }
            else
            {
                showDisconnectDialog();
            }
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();

        Logger.debug("BaseActivity",  "this =" + this.toString() + "onStop");
        
        unregisterListener();
    }
}
