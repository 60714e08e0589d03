package com.bravetro.android.utils;

import retrofit2.Response;

/**
 * Receives the response of a call that ApiUtils has already checked and handled.
 */
public abstract class ResponseCallback<T> {

    public abstract void onResponse(Response<T> response);
}
