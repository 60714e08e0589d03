/*
 * Retrofit interface that posts purchase data and its signature as form fields to a server check
 * endpoint, returning the raw response body.
 */
package com.bravetro.android.billing;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CheckPurchaseApi {

    @FormUrlEncoded
    @POST("/_inapp/check.php")
    Call<ResponseBody> checkPurchase(@Field("data") String data, @Field("signature") String signature);
}
