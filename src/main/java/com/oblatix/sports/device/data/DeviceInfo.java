package com.oblatix.sports.device.data;

/**
 * Cannot change after construction: fields are private and there are no setters.
 */
public class DeviceInfo {
    private int code;
    private String name;
    private String value;
    private String extra;

    /**
     * value and extra stay null here, and their getters then return null.
     */
    public DeviceInfo(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * extra stays null with this constructor.
     */
    public DeviceInfo(int code, String name, String value) {
        this.code = code;
        this.name = name;
        this.value = value;
    }

    public DeviceInfo(int code, String name, String value, String extra) {
        this.code = code;
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }
}
