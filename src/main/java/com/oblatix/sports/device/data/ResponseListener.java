package com.oblatix.sports.device.data;

import org.json.JSONObject;

/**
 * Only onResponse must be implemented. onNoResponse does nothing and onResult returns false unless a
 * subclass overrides them.
 */
public abstract class ResponseListener {
    public void onNoResponse() {
    }

    public abstract void onResponse(JSONObject response);

    public boolean onResult(int msgId, JSONObject response) {
        return false;
    }
}
