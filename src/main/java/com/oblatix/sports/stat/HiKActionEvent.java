/*
 * Holds event ID strings for Umeng analytics, plus thin static wrappers over MobclickAgent.
 * sendEvent reports a bare event ID. sendEventWithType wraps a single value under the key "type"
 * and forwards it to sendEventWithMap, which passes the map and a number to
 * MobclickAgent.onEventValue.
 */
package com.oblatix.sports.stat;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class HiKActionEvent {
    public static String apNetType = "AP_NetType";   //上报网络连接的类型

    public static String pdNetType = "PD_NetType";

    /**
     * 固件升级相关时间
     */
    public static String fuDownload = "FU_Download";     //固件升级中下载开始事件
    public static String fuUpdate = "FU_Update";         //固件升级事件
    public static String fuSpaceNotEnough = "FU_SpaceNoenough";  //固件升级中记录空间不足事件
    public static String fuUpdateCancel = "FU_UpdateCancel";     //固件升级中取消升级事件

    /**
     * snapshot相关事件
     */
    public static String stTimelapseVideo = "ST_TimelapseVideo";   //快照中采用视频事件
    public static String stClickNoConnect = "ST_ClickNoConnect";   //快照中点击非同步视频事件
    public static String stConnectCamera = "ST_ConnectCamera";     //快照中首次连接摄像机事件

    /**
     * countDown相关事件
     */
    public static String caCutDown = "CA_CutDown";         //倒计时拍摄视频事件

    /**
     * 设置相关事件
     */
    public static String stSetting = "ST_Setting";           //设置事件
    public static String stFastSetting = "ST_FastSetting";   //快速设置事件

    /**
     * 摄像机开始拍摄
     */
    public static String tpCameraHot = "TP_CameraHot";       //摄像机热点拍摄事件

    public static void sendEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * The value is always reported with the number 1. For example, sendEventWithType(ctx,
     * fuUpdate, "x") reports FU_Update with the map {type=x} and the value 1.
     */
    public static void sendEventWithType(Context context, String eventId, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", value);
        HiKActionEvent.sendEventWithMap(context, eventId, map, 1);
    }

    /**
     * The map keys become event attributes, and value is the numeric amount attached to this
     * single occurrence.
     */
    public static void sendEventWithMap(Context context, String eventId,
                                        HashMap<String, String> kvMap, int value) {
        MobclickAgent.onEventValue(context, eventId, kvMap, value);
    }

}
