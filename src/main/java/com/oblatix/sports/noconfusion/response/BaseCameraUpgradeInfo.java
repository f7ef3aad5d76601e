package com.oblatix.sports.noconfusion.response;

/**
 * 摄像机升级
 */
public class BaseCameraUpgradeInfo extends BaseInfo {

    /**
     * 升级信息
     */
    public CameraUpgradeInfo upgradeInfo;
}
