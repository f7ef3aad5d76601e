package com.oblatix.sports.http;

import android.preference.PreferenceManager;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.noconfusion.response.BaseCameraUpgradeInfo;
import com.oblatix.sports.noconfusion.response.LocationData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class RetrofitApiClient {

    /**
     * Built on the first getApi() call.
     */
    private static HttpClientAPI apiClient = null;
    /**
     * Default of the setting cloud_base_url, read when the client is built.
     */
    public static String baseUrl = "https://api.sportscam.example/";

    public static synchronized HttpClientAPI getApi() {
        if (apiClient == null) {
            String url = PreferenceManager.getDefaultSharedPreferences(DomorApplication.getInstance()).getString("cloud_base_url", baseUrl);
            // Answers are handed to the main thread, as Retrofit does on a device.
            apiClient = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post).build()
                    .create(HttpClientAPI.class);
        }
        return apiClient;
    }

    /**
     * The reverse geocoding endpoint: setting geocode_url.
     */
    public static String getGeocodeUrl() {
        return PreferenceManager.getDefaultSharedPreferences(DomorApplication.getInstance())
                .getString("geocode_url", "https://maps.google.com/maps/api/geocode/json");
    }

    public interface HttpClientAPI {

        /**
         * The absolute URL given (getGeocodeUrl()) overrides baseUrl for this call only.
         */
        @GET
        Call<LocationData> getGeo(@Url String url, @Query("latlng") String latLng, @Query("language") String language);

        /**
         * Resolved against baseUrl and sent as form fields.
         */
        @FormUrlEncoded @POST("api/device/upgrade/s")
        Call<BaseCameraUpgradeInfo> getCameraUpgradeInfo(@FieldMap Map<String, String> map);

    }
}
