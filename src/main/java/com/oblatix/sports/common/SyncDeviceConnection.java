/*
 * Adds blocking request and reply on top of DeviceConnection. Each outgoing request is stamped
 * with a millisecond seqnum, and the calling thread waits on responseWaiter until the response
 * thread sees a reply echoing the latest stamp or the timeout passes. The sendRequest and
 * sendCommandSync methods are synchronized on the object, so only one caller waits at a time, and
 * replies still go to listeners as well. The reader loop also posts any message with a preview
 * field to EventBus and disconnects on a power-off notification.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.text.TextUtils;

import com.oblatix.sports.device.data.DeviceInfo;
import com.oblatix.sports.device.data.ParsedResponse;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeviceConnection extends DeviceConnection {

    /**
     * Signaled by the response thread when the awaited reply arrives, and reset before each send.
     */
    public WaitObject responseWaiter = new WaitObject();
    public volatile int lastRval = 0;
    private volatile JSONObject lastResponse = null;
    /**
     * Stamp of the latest send; a reply counts only if its seqnum equals this value.
     */
    private volatile long lastSeqnum = 0;

    public SyncDeviceConnection(Context context) {
        super(context);
    }

    @Override
    protected void onRelease() {
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public void cancelPending() {
        responseWaiter.setSignaled(false);
        Logger.debug("haha", "cancelLastRequest");
    }

    /**
     * Stale replies are ignored: if a request stamped 1000 times out and the next is stamped 2000,
     * a late reply echoing 1000 fills nothing and cannot answer the second call. lastRval and
     * lastResponse are set before signal, so the waiter reads them already filled.
     */
    private void onSeqnumResponse(JSONObject response, int msgId, long seqnum, int rval) {
        if (seqnum == lastSeqnum) {
            lastRval = rval;
            lastResponse = response;
            responseWaiter.signal();
        }
    }

    /**
     * Returns null without a session (no socket, or token 0) or on timeout, otherwise a copy of
     * the matched reply. The seqnum set here is replaced by the one sendWithToken stamps, and that
     * later value is the one that must come back.
     */
    @Override
    public synchronized JSONObject sendRequest(int msgId, String param, String type, String tier, long timeout) {
        JSONObject result = null;
        if (socket != null && token > 0) {
            lastSeqnum = System.currentTimeMillis();
            sendCommandWithTier(msgId, param, type, tier);
            boolean ret = responseWaiter.await(timeout);
            if (ret) {
                result = lastResponse;
            }
        }
        return cloneJson(result);

    }

    /**
     * Waits a fixed 10 seconds and returns the stored reply object itself, not a copy.
     */
    public synchronized JSONObject sendRequest(DeviceInfo info) {
        JSONObject result = null;
        if (socket != null && token > 0) {
            lastSeqnum = System.currentTimeMillis();
            sendCommandWithTier(info.getMsgId(), info.getParam(), info.getType(), info.getTier());
            boolean ret = responseWaiter.await(10 * 1000);
            if (ret) {
                result = lastResponse;
            }
        }
        return result;
    }

    /**
     * The caller's object gains token and seqnum keys.
     */
    @Override
    public synchronized JSONObject sendRequest(JSONObject request, long timeout) {
        JSONObject result = null;
        if (socket != null && token > 0) {
            if (request != null) {
                try {
                    request.put("token", token);
                    // sendWithToken stamps the seqnum that the reply must echo.
                    sendWithToken(request);
                    boolean ret = responseWaiter.await(timeout);
                    if(ret) {
                        result = lastResponse;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return cloneJson(result);
    }

    /**
     * Like the DeviceInfo overload above but with the caller's timeout; it also returns the stored
     * object, not a copy.
     */
    public synchronized JSONObject sendRequest(DeviceInfo info, long timeout) {
        JSONObject result = null;
        if (socket != null && token > 0) {
            lastSeqnum = System.currentTimeMillis();
            sendCommandWithTier(info.getMsgId(), info.getParam(), info.getType(), info.getTier());
            boolean ret = responseWaiter.await(timeout);
            if (ret) {
                result = lastResponse;
            }
        }
        return result;
    }

    /**
     * Waits up to 10 seconds; sendWithToken supplies the seqnum.
     */
    @Override
    public synchronized JSONObject sendCommandSync(int msgId, String param, String type, String tier) {
        JSONObject result = null;
        if (socket != null && token > 0) {
            sendCommandWithTier(msgId, param, type, tier);
            boolean ret = responseWaiter.await(10 * 1000);
            if (ret) {
                result = lastResponse;
            }
        }

        return cloneJson(result);

    }

    /**
     * Builds a new JSONObject with the same top-level names, so a caller that adds or removes keys
     * does not change lastResponse. A null source and an object with no keys both give null, so a
     * reply {} comes back as null.
     */
    private JSONObject cloneJson(JSONObject src) {
        JSONObject jsonObject = null;
        String[] nameArray = null;
        if (src != null) {
            Iterator<String> iterator = src.keys();
            ArrayList<String> nameList = new ArrayList<String>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                nameList.add(key);
                Logger.debug("heihei", "key = " + key);
            }
            int size = nameList.size();
            if (size > 0) {
                nameArray = new String[size];
                for (int i = 0; i < nameArray.length; i++) {
                    nameArray[i] = nameList.get(i);
                }
                try {
                    jsonObject = new JSONObject(src, nameArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return jsonObject;
    }

    /**
     * Overrides the base so every tokenized send, including sendCommand and logout, carries a
     * seqnum.
     */
    @Override
    public void sendWithToken(JSONObject request) {
        if (socket != null && token > 0 && request != null) {
            try {
                lastSeqnum = System.currentTimeMillis();
                // A reply to an earlier request that came after its caller gave up has left the
                // waiter signaled; that signal must not answer this request.
                responseWaiter.setSignaled(false);
                request.put("seqnum", lastSeqnum);
                request.put("token", token);
                sendRaw(request.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reader loop as the base, except that errors only disconnect without calling
     * scheduleConnect, and replies other than login and logout first go to onSeqnumResponse.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (! closed) {
            try {
                if (reader != null) {
                    String responseLine = Util.readResponseLine(reader);
                    if (TextUtils.isEmpty(responseLine)) {

                        disconnect();

                    }else {
                        JSONObject json = new JSONObject(responseLine);
                        // Posted before msg_id is read, so a preview message reaches EventBus even
                        // if parsing the rest then fails.
                        if (json != null && !TextUtils.isEmpty(json.optString("preview"))) {
                            EventBus.getDefault().post(new ParsedResponse(json.optString("preview"), json.optInt("msg_id"), json));
                        }

                        int msgId = json.getInt("msg_id");
                        // 7 is a notification pushed by the device
                        if (msgId == 7) {
                            // A power-off notification queues a disconnect but is still
                            // dispatched.
                            if(json.optString("type").equals("Notify_Power_Off")){
                                disconnect();
                            }
                            dispatchNotify(json);

                        } else {
                            int rval = json.getInt("rval");
                            // optLong gives 0 when the reply has no seqnum.
                            long seqnum = json.optLong("seqnum");
                            if (msgId == 257 && rval == 0) {
                                this.token = json.getInt("param");

                                saveWifiSsid();
                                setConnectionState(0);
                                dispatchResponse(json, msgId, rval);
                                lastReceivedTime = System.currentTimeMillis();

                            } else if (msgId == 258) {
                                this.token = 0;
                                setConnectionState(1);
                            } else {
                                onSeqnumResponse(json, msgId, seqnum, rval);
                                dispatchResponse(json, msgId, rval);
                            }
                        }
                    }

                } else {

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
            } catch (JSONException e) {
                Logger.error("haha", "reader JSONException error");
                e.printStackTrace();
                disconnect();
            }catch (RuntimeException e){
                Logger.error("haha", "reader RuntimeException error");
                e.printStackTrace();
                disconnect();
            } catch (IOException e) {
                Logger.error("haha", "reader IOException error");
                e.printStackTrace();
                disconnect();
            }
        }
    }
}
