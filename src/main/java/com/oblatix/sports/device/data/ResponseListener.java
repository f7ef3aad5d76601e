package com.oblatix.sports.device.data;

import org.json.JSONObject;

/**
 * Only onResponse must be implemented. onStart does nothing and onError returns false unless a
 * subclass overrides them.
 */
public abstract class ResponseListener {
    public void onStart() {
    }

    public abstract void onResponse(JSONObject response);

    public boolean onError(int code, JSONObject errorInfo) {
        return false;
    }
}
