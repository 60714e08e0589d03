package com.bravetro.android.utils

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Added before Gson. A String body is returned as its text, and an empty body converts to null,
 * where Gson would fail with an end-of-input error. Any other body goes on to the next converter.
 */
class CustomConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        if (type == String::class.java) {
            return Converter<ResponseBody, String> { body -> body.string() }
        }
        val next = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
        return Converter<ResponseBody, Any?> { body ->
            if (body.source().exhausted()) {
                body.close()
                null
            } else {
                next.convert(body)
            }
        }
    }
}
