/*
 * Retrofit service definition for the app backend. Each method maps to one path under /api/app and
 * returns a Call whose body Gson turns into the named response type. Most calls pass the session
 * token as a raw Authorization value, and SaferApiClient's interceptor adds the Bearer prefix
 * before sending. Calls only run once a caller enqueues or executes them.
 */
package com.velrolio.sdk.smb;

import com.velrolio.sdk.smb.params.AuthParams;
import com.velrolio.sdk.smb.params.LicenseCodeParams;
import com.velrolio.sdk.smb.params.LogoutParams;
import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.Installation;
import com.velrolio.sdk.smb.response.InstallationResponse;
import com.velrolio.sdk.smb.response.NearestResponse;
import com.velrolio.sdk.smb.response.SmartNotificationResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface BraveTroApi<T extends BaseResponse>
{
    /**
     * Both auth overloads post to the same path. Only the JSON body differs, and the argument's
     * static type picks which overload is used.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/auth")
    Call<AuthResponse> auth(@Body AuthParams authParams);

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/auth")
    Call<AuthResponse> auth(@Body LicenseCodeParams licenseCodeParams);

    /**
     * Create and update share one POST path; update differs only by also sending the Authorization
     * header.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/installations")
    Call<InstallationResponse> createInstallation(@Body Installation installation);

    @Headers({"Content-Type: application/json; charset=utf-8"
    , "Accept: application/json"
    })
    @GET("/api/app/config")
    Call<ConfigResponse> config();

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/installations")
    Call<InstallationResponse> updateInstallation(@Header("Authorization") String sessionToken, @Body Installation installation);

    /**
     * vpnFilter fills the last path segment, so the value private requests
     * /api/app/vpnlocations/private.
     */
    @Headers({"Content-Type: application/json"
            , "Accept: application/json"
    })
    @GET("/api/app/vpnlocations/{vpnFilter}")
    Call<VpnLocationsResponse> vpnLocations(@Header("Authorization") String sessionToken, @Path("vpnFilter") String vpnFilter);

    @Headers({"Content-Type: application/json"
            , "Accept: application/json"
    })
    @GET("/api/app/vpnlocations/nearest")
    Call<NearestResponse> nearest(@Header("Authorization") String sessionToken);

    /**
     * Call<Void> discards any body, so the outcome is read from the HTTP status alone.
     */
    @Headers({"Content-Type: application/json"
            , "Accept: application/json"
    })
    @GET("/api/app/auth")
    Call<Void> loginCheck(@Header("Authorization") String str);

    /**
     * Add and remove favorite use the same path and differ only in HTTP method, POST versus
     * DELETE.
     */
    @POST("/api/app/vpnlocations/{vpnLocationId}/favorite")
    Call<BaseResponse> addFavorite(@Header("Authorization") String sessionToken, @Path("vpnLocationId") String vpnLocationId);

    @DELETE("/api/app/vpnlocations/{vpnLocationId}/favorite")
    Call<BaseResponse> removeFavorite(@Header("Authorization") String sessionToken, @Path("vpnLocationId") String vpnLocationId);

    @Headers({"Content-Type: application/json"
            , "Accept: application/json"
    })
    @POST("/api/app/logout")
    Call<BaseResponse> logout(@Header("Authorization") String sessionToken, @Body LogoutParams logoutParams);

    /**
     * Also bodiless; SaferApiClient runs this one synchronously.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @GET("/api/app/probe")
    Call<Void> probe(@Header("Authorization") String sessionToken);

    @GET("/api/app/smartwidgets/first")
    Call<SmartNotificationResponse> smartNotification(@Header("Authorization") String sessionToken);
}
