/*
 * Keeps a TCP session with the camera on its Wi-Fi network and exchanges one JSON object per line
 * with it. start() creates a request HandlerThread that runs connect, disconnect and write
 * messages one at a time. It also creates a response thread running run(), which reads lines,
 * tracks the session token and connection state, and hands replies and notifications to registered
 * ResponseListener2 objects. The two threads share socket, reader, writer and token; the reader
 * parks on connectionLock while no reader exists, and the connect step wakes it. A Wi-Fi receiver
 * starts connects and disconnects as the network comes and goes, and start() must run before any
 * method that uses requestHandler.
 */
package com.oblatix.sports.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.oblatix.sports.app.DomorApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConnection implements Runnable {

    private final static String TAG = Logger.getTag(DeviceConnection.class);

    private HandlerThread requestThread = null;
    private Thread responseThread;
    private Handler requestHandler = null;

    /**
     * Static so other code can read the SSID last recorded by the Wi-Fi receiver when the phone
     * joined the device network.
     */
    public static volatile String connectedSsid = "";
    /**
     * Overwritten on each NET_CONNECT, so a value set from outside lasts only until the next
     * connect.
     */
    public String deviceIp = "192.168.42.1";
    private int devicePort = 7878;
    /**
     * Monitor the response thread waits on while reader is null; the connect step and destroy()
     * notify it.
     */
    protected Object connectionLock = new Object();

    /**
     * Once true, the reader loop exits and NET_SEND writes are skipped; start() sets it back to
     * false.
     */
    protected volatile boolean closed = false;
    /**
     * Copy-on-write, so dispatch iterates a snapshot and a listener may add or remove listeners
     * from inside a callback.
     */
    private CopyOnWriteArrayList<ResponseListener2> listeners = new CopyOnWriteArrayList<ResponseListener2>();

    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;
    private Context context = null;
    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;
    /**
     * Created in the constructor with no Looper argument, so the constructing thread must have a
     * Looper.
     */
    private Handler mainHandler = new Handler();
    /**
     * Session token from the login reply; 0 means no session, and sendWithToken sends nothing
     * until it is positive.
     */
    public volatile int token = 0;
    protected volatile Socket socket;
    /**
     * 0 after a successful login and the only value isConnectedState accepts; 1 when the phone is
     * off the device network or after a logout reply; -1 at first, on NET_DISCONNECT and when an
     * old socket is replaced.
     */
    private volatile int connectionState = -1;
    /**
     * Connect retries left; the Wi-Fi receiver sets it to 5 and NET_DISCONNECT clears it.
     */
    private volatile int reconnectAttempts = 0;
    private WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();

    /**
     * Message codes handled on the request thread.
     */
    private static final int NET_CONNECT = 100;
    private static final int NET_DISCONNECT = 101;
    private static final int NET_SEND = 102;
    /**
     * Updated on each successful login reply.
     */
    public static volatile long lastReceivedTime = System.currentTimeMillis();

    public DeviceConnection(Context context) {
        this.context = context;
    }

    /**
     * The response thread starts before requestHandler exists; this works because run() only parks
     * until a reader appears.
     */
    public void start() {
        Logger.debug(TAG, "DeviceConnection create");
        closed = false;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        requestThread = new HandlerThread("requestThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        responseThread = new Thread(this, "responseThread");
        responseThread.start();
        requestThread.start();
        // All socket work runs on this single looper thread, so connects, disconnects and writes
        // happen one at a time in the order queued.
        requestHandler = new Handler(requestThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = false;
                if (msg.what == NET_CONNECT){
                    try {
                        Logger.debug(TAG, "open socket 1");
                        // Off the device network the state becomes 1 and any old socket is
                        // dropped; no retry is queued from this branch, and the Wi-Fi receiver
                        // queues the next connect.
                        if (!isWifiConnectedToDevice()){
                            Logger.debug(TAG, "open socket 2");
                            setConnectionState(1);
                            Logger.debug(TAG, "open socket 3");
                            closeSocket();
                            Logger.debug(TAG, "open socket 4");
                        }else {
                            // The old socket is closed first so the response thread's blocked read
                            // ends and it parks until the new reader is set.
                            if (socket != null) {
                                Logger.debug(TAG, "open socket 5");
                                // connected or connecting
                                closeSocket();
                                Logger.debug(TAG, "open socket 6");
                                setConnectionState(-1);
                                Logger.debug(TAG, "open socket 7");
                            }
                            socket = new Socket();
                            Logger.debug(TAG, "open socket 8");
                            // The fixed address is used when the device-network check below is
                            // false.
                            deviceIp = "192.168.42.1";
                            if (DeviceUtils.isConnectedToDeviceWifi()) {
                                deviceIp = DeviceUtils.getCameraHost();
                            }
                            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort);
                            if (socket != null) {
                                Logger.debug(TAG, "open socket 9");
                                socket.setTcpNoDelay(true);
                                socket.setTrafficClass(0x14);
                                socket.setKeepAlive(true);
                                socket.setPerformancePreferences(0, 1, 1);
                                socket.setReuseAddress(true);
                                Logger.debug(TAG, "open socket 10");

                                socket.setReuseAddress(true);
                                Logger.debug(TAG, "open socket 11");
                                // Blocks the request thread for at most 10 seconds; a timeout
                                // raises an IOException, handled below.
                                socket.connect(socketAddress, 10000);
                                Logger.debug(TAG, "open socket 12 port = " + socket.getLocalPort());
                                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                                Logger.debug(TAG, "open socket 13");
                                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                                Logger.debug(TAG, "open socket 14");
                                // Wakes the response thread parked in run() now that reader is
                                // set.
                                synchronized (connectionLock) {
                                    connectionLock.notify();
                                }
                                Logger.debug(TAG, "open socket 15");
                                // Only queues a NET_SEND; that message is handled after this one
                                // returns, when writer is already set.
                                sendLoginRequest();
                                Logger.debug(TAG, "open socket 16");
                            } else {
                                setConnectionState(1);
                                Logger.debug(TAG, "open socket 17");
                            }
                            result = true;
                        }
                    } catch (UnknownHostException e) {
                        // Each failure uses one attempt and queues another connect 100 ms later;
                        // scheduleConnect skips it if the state is 0.
                        if (reconnectAttempts > 0){
                            Logger.debug(TAG, "try to reconnect");
                            scheduleConnect(100);
                            reconnectAttempts--;
                        }
                        e.printStackTrace();
                    } catch (IOException e) {
                        if (reconnectAttempts > 0){
                            Logger.debug(TAG, "try to reconnect");
                            scheduleConnect(100);
                            reconnectAttempts--;
                        }
                        e.printStackTrace();
                    }
                }else if (msg.what == NET_DISCONNECT){
                    // Clearing the retries means later connect failures queue no retry; -1 is
                    // reported before the socket closes.
                    result = true;
                    reconnectAttempts = 0;
                    setConnectionState(-1);
                    closeSocket();
                }else if (msg.what == NET_SEND){

                    // Writes are dropped silently when closed or while no socket is open, for
                    // example while a connect is still pending.
                    if (!closed && writer != null) {
                        try {
                            result = true;
                            Util.writeRequestLine(writer, (String) msg.obj);
                        } catch (IOException e) {
                            Logger.error("haha", "sender error");
                            e.printStackTrace();
                            // A failed write drops the connection and queues a reconnect 100 ms
                            // later.
                            disconnect();
                            scheduleConnect(100);
                        }
                    }
                }

                return result;
            }
        });

        // Network state broadcasts start connects after the phone joins the device Wi-Fi; the
        // scheduleConnect(0) below covers a phone that has already joined.
        IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiStateReceiver, wifiFilter);
        scheduleConnect(0);
    }

    public void destroy() {
        Logger.debug(TAG, "DeviceConnection destroy");
        // Unregistered first so Wi-Fi changes cannot queue new connects during teardown; the
        // logout is queued before the teardown runnable, so it is written first.
        context.unregisterReceiver(wifiStateReceiver);
        sendLogoutRequest();
        // The rest runs on the request thread after the queued logout has been written.
        requestHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set here so the reader loop and the NET_SEND branch both stop.
                closed = true;
                synchronized (connectionLock) {
                    connectionLock.notify();
                }
                closeSocket();
                requestThread.quit();

                onRelease();
            }
        });
    }

    /**
     * Hook for subclasses, run last on the request thread during destroy().
     */
    protected void onRelease() {
    }

    /**
     * The asynchronous base keeps no pending request; SyncDeviceConnection overrides this.
     */
    public void cancelPending() {
    }

    /**
     * False here: replies reach callers only through listeners.
     */
    public boolean isSynchronous() {
        return false;
    }

    /**
     * Does nothing while the state is 0. Otherwise any queued connect is removed first, so
     * repeated calls leave one pending NET_CONNECT, timed by the latest delay; 0 queues it at
     * once.
     */
    public void scheduleConnect(long delayMillis){
        if (!isConnectedState()) {

            requestHandler.removeMessages(NET_CONNECT);

            Message msg = requestHandler.obtainMessage(NET_CONNECT);

            if (delayMillis > 0) {
                requestHandler.sendMessageDelayed(msg, delayMillis);
            } else {
                requestHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Registers a listener once, by identity, then reports the current state to it at once, even
     * when it was already registered.
     */
    public void addListener(ResponseListener2 listener) {
        if (listener != null) {
            if (hasListener(listener)) {

            }else{
                listeners.add(listener);
            }
            listener.onStateChanged(connectionState);
        }
    }

    public void removeListener(ResponseListener2 listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        if (listeners != null && listeners.size() > 0)
            listeners.removeAll(listeners);
    }

    /**
     * Compares by reference, not equals().
     */
    private boolean hasListener(ResponseListener2 listener) {
        boolean result = false;
        if (listeners != null && listeners.size() > 0){
            for (ResponseListener2 l : listeners) {
                if (l == listener) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Listeners are called in registration order on the calling thread, the response thread for
     * replies; the first one that returns true stops the rest.
     */
    protected void dispatchResponse(final JSONObject response, final int msgId, final int rval) {
        for (ResponseListener2 listener : listeners) {
            if (listener.onResponse(response, msgId, rval)) {
                break;
            }
        }
    }

    /**
     * Same first-true-stops rule as dispatchResponse.
     */
    protected void dispatchNotify(final JSONObject response) {
        for (ResponseListener2 listener : listeners) {
            if (listener.onNotify(response)) {
                break;
            }
        }
    }

    /**
     * Runs on whichever thread changed the state, so listeners may be called from the request
     * thread or the response thread.
     */
    protected void notifyStateChanged() {
        for (ResponseListener2 listener : listeners) {
            if (listener.onStateChanged(connectionState)) {
                break;
            }
        }
    }

    /**
     * True only when a Wi-Fi network is available and DeviceUtils reports it is the device
     * network.
     */
    public boolean isWifiConnectedToDevice() {
        boolean wifiAvailable = isWifiAvailable();
        if (wifiAvailable) {
            return DeviceUtils.isConnectedToDeviceWifi();
        }
        return wifiAvailable;
    }

    /**
     * The token is cleared at once, before the queued NET_DISCONNECT runs, so sendWithToken stops
     * sending straight away.
     */
    public void disconnect() {

        Message msg = requestHandler.obtainMessage(NET_DISCONNECT);
        requestHandler.sendMessage(msg);
        this.token = 0;
    }

    /**
     * DeviceUtils is updated first, then the field, then listeners, so a listener that reads
     * connectionState sees the new value.
     */
    public void setConnectionState(int state) {
        DeviceUtils.updateStatus(state);
        connectionState = state;
        notifyStateChanged();
    }

    private boolean isConnectedState() {
        return (connectionState == 0);
    }

    private boolean isWifiAvailable() {
        // getNetworkInfo may give null, which counts as unavailable.
        NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    // 257 is the login request, answered with the session token
    public void sendLoginRequest() {
        // Goes through sendRaw because token is still 0 and sendWithToken would drop it; run()
        // handles the reply.
        JSONObject request = new JSONObject();
        try {
            request.put("msg_id", 257);
            request.put("token", 0);

            sendRaw(request.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 258 is the logout request
    private void sendLogoutRequest() {
        // Passes through sendWithToken, so nothing is written unless token is positive; the token
        // is cleared once the request is queued.
        if (token >= 0) {
            JSONObject request = new JSONObject();
            try {
                request.put("msg_id", 258);
                request.put("token", token);
                sendWithToken(request);
                token = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null param or type is left out and the token is added by sendWithToken, so without a
     * session the command is dropped; any reply reaches only the listeners.
     */
    public void sendCommand(int msgId, String param, String type) {
        JSONObject request = new JSONObject();
        try {
            request.put("msg_id", msgId);
            if (param != null) {
                request.put("param", param);
            }
            if (type != null) {
                request.put("type", type);
            }
            sendWithToken(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as sendCommand, with an optional tier key.
     */
    public void sendCommandWithTier(int msgId, String param, String type, String tier) {
        JSONObject request = new JSONObject();
        try {
            request.put("msg_id", msgId);
            if (param != null) {
                request.put("param", param);
            }
            if (type != null) {
                request.put("type", type);
            }
            if (tier != null) {
                request.put("tier", tier);
            }
            sendWithToken(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base versions return null; only SyncDeviceConnection waits for replies.
     */
    public synchronized JSONObject sendRequest(int msgId,
                                               String param,
                                               String type,
                                               String tier,
                                               long timeout) {
        return null;
    }

    public synchronized JSONObject sendRequest(JSONObject request, long timeout) {
        return null;
    }

    public synchronized JSONObject sendCommandSync(int msgId, String param, String type, String tier) {
        return null;
    }

    /**
     * Requires an open socket and a positive token; the token is written into the caller's own
     * object before its text is queued.
     */
    public void sendWithToken(JSONObject request) {
        if (socket != null && token > 0 && request != null) {
            try {
                request.put("token", token);
                sendRaw(request.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the text for the request thread, which writes it later; NET_SEND drops it if no
     * writer exists by then.
     */
    protected void sendRaw(String str) {
        Message msg = requestHandler.obtainMessage(NET_SEND);
        msg.obj = str;
        requestHandler.sendMessage(msg);
    }

    /**
     * Stores the current SSID in quotes, the form getSSID gives for named networks, so a bare cam1
     * is saved as "cam1" in quotes. The file is cleared and rewritten only when the stored value
     * differs, which drops any other keys in it.
     */
    protected void saveWifiSsid() {
        SharedPreferences wifiSharedPreferences = DomorApplication.getInstance()
                .getSharedPreferences("camera_wifi_info", Context.MODE_PRIVATE);
        String wifiSsid = wifiSharedPreferences.getString("wifi_ssid", "");
        SharedPreferences.Editor wifiSharedPreferencesEditor = wifiSharedPreferences.edit();
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (!ssid.startsWith("\"")){
            ssid = "\"" + ssid + "\"";
        }
        if (!wifiSsid.equals(ssid)) {
            wifiSharedPreferencesEditor.clear();
            wifiSharedPreferencesEditor.putString("wifi_ssid", ssid);
            wifiSharedPreferencesEditor.commit();
        }
    }

    /**
     * Response-thread loop: reads one line per message until closed.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (!closed) {
            try {
                if (reader != null) {
                    String responseLine = Util.readResponseLine(reader);
                    // A null or empty line is taken as the device closing the stream.
                    if (TextUtils.isEmpty(responseLine)) {

                        disconnect();
                    }else {
                        JSONObject json = new JSONObject(responseLine);
                        // A missing msg_id, or a missing rval below, throws JSONException and ends
                        // in the disconnect path.
                        int msgId = json.getInt("msg_id");
                        // 7 is a notification pushed by the device
                        if (msgId == 7) {
                            String type = json.getString("type");
                            if (type.equals("HDMI_IN")) {
                            } else if (type.equals("HDMI_OUT")) {
                            }
                            dispatchNotify(json);
                        } else {
                            int rval = json.getInt("rval");
                            // A successful login stores the token from param and moves the state
                            // to 0; a login with non-zero rval falls to the last branch and only
                            // reaches listeners.
                            if (msgId == 257 && rval == 0) {
                                this.token = json.getInt("param");

                                saveWifiSsid();
                                setConnectionState(0);
                                dispatchResponse(json, msgId, rval);
                                lastReceivedTime = System.currentTimeMillis();
                            } else if (msgId == 258) {
                                this.token = 0;
                                setConnectionState(1);
                            } else if (msgId == 1792) {
                                // The param is logged, then the reply is dispatched like any
                                // other.
                                String hdmiStatus = json.getString("param");
                                Logger.debug(TAG,"hdmiStatus" + hdmiStatus);
                                dispatchResponse(json, msgId, rval);
                            } else {

                                dispatchResponse(json, msgId, rval);
                            }
                        }
                    }
                } else {

                    // Parks until a connect or destroy() notifies. Both are checked again under the
                    // lock, so a notify given since the check above is not lost.
                    synchronized (connectionLock) {
                        if (reader == null && !closed) {
                            connectionLock.wait();
                        }
                    }

                }
            } catch (InterruptedException e) {
                Logger.error("haha", "reader InterruptedException error");
                e.printStackTrace();
                disconnect();
                scheduleConnect(0);
            } catch (JSONException e) {
                Logger.error("haha", "reader JSONException error");
                e.printStackTrace();
                disconnect();
                scheduleConnect(0);
            } catch (RuntimeException e){
                Logger.error("haha", "reader RuntimeException error");
                e.printStackTrace();
                disconnect();
                scheduleConnect(0);
            } catch (IOException e) {
                Logger.error("haha", "reader IOException error");
                e.printStackTrace();
                disconnect();
                scheduleConnect(0);
            }
        }
    }

    /**
     * Called only from the request thread. Shutting input down makes a read blocked on the
     * response thread return, and the finally clears socket, reader and writer even when a
     * shutdown throws, so run() goes back to waiting.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                Logger.debug(TAG, "closeSocketSafe 1");
                socket.shutdownInput();
                Logger.debug(TAG, "closeSocketSafe 2");
                socket.shutdownOutput();
                Logger.debug(TAG, "closeSocketSafe 3");
                socket.close();
                Logger.debug(TAG, "closeSocketSafe 4");
                socket = null;
                writer = null;
                reader = null;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.debug(TAG, "closeSocketSafe 5");
            } finally {
                socket = null;
                writer = null;
                reader = null;
                Logger.debug(TAG, "closeSocketSafe 6");
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Wi-Fi on and off states are matched but lead to no action.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                }
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = null;
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    state = networkInfo.getState();
                    // Joining the device network grants 5 connect retries, records the SSID and
                    // starts a connect unless the session is already logged in.
                    if (state == NetworkInfo.State.CONNECTED && isWifiConnectedToDevice()) {
                        reconnectAttempts = 5;
                        WifiInfo info = wifiManager.getConnectionInfo();
                        connectedSsid = info.getSSID();
                        Logger.debug(TAG, "wifi open = " + info.getSSID());
                        if (!isConnectedState()) {
                            scheduleConnect(0);
                        }
                    }else if (state == NetworkInfo.State.SUSPENDED || state == NetworkInfo.State.DISCONNECTED) {
                        Logger.debug(TAG, "wifi close ");
                        disconnect();
                    }
                }
            }

        }

    }
}
