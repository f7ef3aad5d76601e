package com.oblatix.sports.common;

import org.json.JSONObject;

/**
 * DeviceConnection calls onResponse and onNotify on its reader thread. onStateChanged runs on
 * whatever thread changed the state.
 */
public interface ResponseListener2 {
    /**
     * called when receive a response from device
     *
     * @param response
     * @param msgId
     * @param rval
     * @return if the response is consumed by the listener should return true,
     *         and the response will not dispatched to other listeners through
     *         callback
     */
    public boolean onResponse(JSONObject response, int msgId, int rval);

    /**
     * called when a notify message arrived
     *
     * @param notify
     * @return true if the notify is consumed by the listener
     */
    public boolean onNotify(JSONObject notify);

    /**
     * called to notify the state of connection
     *
     * @param state
     * @return true if the state change is consumed by the listener
     */
    public boolean onStateChanged(int state);
}
