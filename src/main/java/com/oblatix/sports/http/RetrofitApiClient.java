package com.oblatix.sports.http;

import com.oblatix.sports.noconfusion.response.BaseCameraUpgradeInfo;
import com.oblatix.sports.noconfusion.response.LocationData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RetrofitApiClient {

    /**
     * Built once in the static initializer, so it is set before getApi() can be called.
     */
    private static HttpClientAPI apiClient = null;
    /**
     * Changing this after the class loads has no effect on the already built client.
     */
    public static String baseUrl = "https://api.sportscam.example/";

    public static HttpClientAPI getApi() {
        return apiClient;
    }

    public interface HttpClientAPI {

        /**
         * An absolute URL here overrides baseUrl for this call only.
         */
        @GET("https://maps.google.com/maps/api/geocode/json")
        Call<LocationData> getGeo(@Query("latlng") String ll, @Query("language") String language);

        /**
         * Resolved against baseUrl and sent as form fields.
         */
        @FormUrlEncoded @POST("api/device/upgrade/s")
        Call<BaseCameraUpgradeInfo> getCameraUpgradeInfo(@FieldMap Map<String, String> map);

    }

    static {
        apiClient = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(retrofit2.a.a.a.a()).build()
                .create(HttpClientAPI.class);
    }
}
