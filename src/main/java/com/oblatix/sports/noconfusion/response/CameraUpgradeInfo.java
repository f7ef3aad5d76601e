/*
 * Upgrade package details that can be passed between Android components as a Parcelable or through
 * Java serialization. writeToParcel writes the eight fields in a fixed order, and CREATOR reads
 * them back in the same order into a new instance.
 */
package com.oblatix.sports.noconfusion.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CameraUpgradeInfo implements Parcelable, Serializable {
    /**
     * 升级记录id
     */
    public String id;
    /**
     * 升级版本号
     */
    public String version;
    public String deviceVersion;
    /**
     * 下载地址
     */
    public String url;
    /**
     * 升级md5
     */
    public String md5;
    /**
     * 升级包大小
     */
    public long fileSize;
    /**
     * 升级描述
     */
    public String desc;
    /**
     * 设备类型
     */
    public String cameraType;
    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcels are read by position, so this order must match createFromParcel exactly; a new field
     * has to be added at the same place in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(version);
        dest.writeString(deviceVersion);
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeLong(fileSize);
        dest.writeString(desc);
        dest.writeString(cameraType);
    }

    /**
     * Android's Parcelable contract requires a public static field named CREATOR to rebuild
     * instances.
     */
    public static final Creator<CameraUpgradeInfo> CREATOR = new Creator<CameraUpgradeInfo>() {
        public CameraUpgradeInfo createFromParcel(Parcel source) {
            CameraUpgradeInfo cameraUpgradeInfo = new CameraUpgradeInfo();
            cameraUpgradeInfo.id = source.readString();
            cameraUpgradeInfo.version = source.readString();
            cameraUpgradeInfo.deviceVersion = source.readString();
            cameraUpgradeInfo.url = source.readString();
            cameraUpgradeInfo.md5 = source.readString();
            // readLong pairs with writeLong for fileSize, which is 64 bits, unlike the string
            // reads around it.
            cameraUpgradeInfo.fileSize = source.readLong();
            cameraUpgradeInfo.desc = source.readString();
            cameraUpgradeInfo.cameraType = source.readString();
            return cameraUpgradeInfo;
        }

        public CameraUpgradeInfo[] newArray(int size) {
            return new CameraUpgradeInfo[size];
        }
    };
}
