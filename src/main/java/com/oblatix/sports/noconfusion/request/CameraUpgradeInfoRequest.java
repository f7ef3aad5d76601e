/*
 * Adds camera type, target version and current device version to the common request fields; getMap
 * on an instance includes them alongside the base fields.
 */
package com.oblatix.sports.noconfusion.request;

public class CameraUpgradeInfoRequest extends BaseRequest {

    /**
     * 设备类型
     */
    public String cameraType;
    /**
     * 升级版本号
     */
    public String version;
    /**
     * 设备当前版本号
     */
    public String deviceVersion;

    /**
     * Leaves all three fields null, so getMap omits them.
     */
    public CameraUpgradeInfoRequest() {
    }

    public CameraUpgradeInfoRequest(String cameraType, String version, String deviceVersion) {
        this.cameraType = cameraType;
        this.version = version;
        this.deviceVersion = deviceVersion;
    }
}
