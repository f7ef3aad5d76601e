/*
 * Holds a message id and parameter string, plus optional type and tier strings that only the wider
 * constructors set. The class has no setters, so values stay as constructed.
 */
package com.oblatix.sports.device.data;

public class DeviceInfo {
    private int msgId;
    private String param;
    private String type;
    private String tier;

    /**
     * type and tier stay null here, and their getters then return null.
     */
    public DeviceInfo(int msgId, String param) {
        this.msgId = msgId;
        this.param = param;
    }

    /**
     * tier stays null with this constructor.
     */
    public DeviceInfo(int msgId, String param, String type) {
        this.msgId = msgId;
        this.param = param;
        this.type = type;
    }

    /**
     * Sets all four fields. Use this form when both type and tier are known.
     */
    public DeviceInfo(int msgId, String param, String type, String tier) {
        this.msgId = msgId;
        this.param = param;
        this.type = type;
        this.tier = tier;
    }

    public int getMsgId() {
        return msgId;
    }

    public String getParam() {
        return param;
    }

    public String getType() {
        return type;
    }

    public String getTier() {
        return tier;
    }
}
