/*
 * Common request parameters. The constructor fills client type, OS release, app version, network
 * type and channel metadata, and getMap turns the object into a string map.
 */
package com.oblatix.sports.noconfusion.request;

import android.os.Build;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 接口请求参数
 */
public class BaseRequest {
	private String sessionId;
	private String clientType;
	private String osVersion;
	private String clientVersion;
	private String netType;
	private String clientNo;

	public BaseRequest() {
		clientType = String.valueOf(12);
		osVersion = Build.VERSION.RELEASE;
		clientVersion = Util.getAppVersionName();
		netType = Util.getNetworkTypeName(DomorApplication.getInstance());
		clientNo = Util.getMetaDataString(DomorApplication.getInstance(), "UMENG_CHANNEL");
	}

	/**
	 * 把当前实例变成map
	 */
	public Map<String, String> getMap() {
		// Round trip through Gson: each field becomes a key named after the Java field, subclass
		// fields included; null fields are omitted by Gson's defaults and so are absent from the
		// map.
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return gson.fromJson(json, new TypeToken<Map<String, String>>() {
		}.getType());
	}

}
