package com.bravetro.android.utils

import com.bravetro.android.network.ExplicitLoginRequest
import com.bravetro.android.network.ImplicitLoginRequest
import com.bravetro.android.network.LoginResponse
import com.bravetro.android.network.RegisterRequest
import com.bravetro.android.network.ResetPasswordRequest
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The consumer accounts API. Paths are relative, so they extend the path of the configured base
 * URI. Callers read the status code and error body from the Response themselves.
 */
interface WebrootApiService {

    @POST("api/account/login/explicit")
    fun explicitLogin(@Body request: ExplicitLoginRequest): Observable<Response<LoginResponse>>

    @POST("api/account/login/implicit")
    fun implicitLogin(@Body request: ImplicitLoginRequest): Observable<Response<LoginResponse>>

    /**
     * Success is 200 or 201 with no body the app reads; errors carry a RegisterResponse body.
     */
    @POST("api/account/register")
    fun register(@Body request: RegisterRequest): Observable<Response<Unit>>

    /**
     * Success is 202. AuthInterceptor sends this path without Basic authorization.
     */
    @POST("api/account/requests/password")
    fun resetPassword(@Body request: ResetPasswordRequest): Observable<Response<Unit>>
}
