package com.oblatix.sports.device.data;

import org.json.JSONObject;

/**
 * Keeps the references it is given; fields stay public and can be reassigned afterwards.
 */
public class ParsedResponse {
    public String type;
    public int code;
    public JSONObject payload;

    public ParsedResponse(String type, int code, JSONObject payload) {
        this.type = type;
        this.code = code;
        this.payload = payload;
    }
}
