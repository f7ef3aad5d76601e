/*
 * Groups a preview string, a message id and a JSON payload. All three fields are public and are
 * first set by the constructor.
 */
package com.oblatix.sports.device.data;

import org.json.JSONObject;

public class ParsedResponse {
    public String preview;
    public int msgId;
    public JSONObject payload;

    public ParsedResponse(String preview, int msgId, JSONObject payload) {
        this.preview = preview;
        this.msgId = msgId;
        this.payload = payload;
    }
}
