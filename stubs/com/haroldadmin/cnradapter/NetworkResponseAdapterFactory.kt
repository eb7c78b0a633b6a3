// Stand-in for the com.haroldadmin.cnradapter library (not served by the registries here): a Retrofit
// CallAdapter.Factory that turns each suspend call's outcome into a NetworkResponse instead of a thrown exception.
package com.haroldadmin.cnradapter

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit

class NetworkResponseAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) return null
        val responseType = getParameterUpperBound(0, returnType as ParameterizedType)
        if (getRawType(responseType) != NetworkResponse::class.java) return null
        val successType = getParameterUpperBound(0, responseType as ParameterizedType)
        val errorType = getParameterUpperBound(1, responseType)
        val errorConverter = retrofit.nextResponseBodyConverter<Any>(null, errorType, annotations)
        return NetworkResponseAdapter(successType, errorConverter)
    }
}

private class NetworkResponseAdapter(
    private val successType: Type,
    private val errorConverter: Converter<ResponseBody, Any>
) : CallAdapter<Any, Call<NetworkResponse<Any, Any>>> {
    override fun responseType(): Type = successType
    override fun adapt(call: Call<Any>): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(call, errorConverter)
}

private class NetworkResponseCall(
    private val delegate: Call<Any>,
    private val errorConverter: Converter<ResponseBody, Any>
) : Call<NetworkResponse<Any, Any>> {

    override fun enqueue(callback: Callback<NetworkResponse<Any, Any>>) {
        delegate.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                callback.onResponse(this@NetworkResponseCall, Response.success(toNetworkResponse(response)))
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                val result = if (t is IOException) NetworkResponse.NetworkError(t) else NetworkResponse.UnknownError(t)
                callback.onResponse(this@NetworkResponseCall, Response.success(result))
            }
        })
    }

    private fun toNetworkResponse(response: Response<Any>): NetworkResponse<Any, Any> {
        val body = response.body()
        if (response.isSuccessful) {
            // A 2xx reply with no body, such as 204, always gives UnknownError here. The library
            // instead returns Success when the success type is Unit.
            return if (body != null) NetworkResponse.Success(body, response.code())
            else NetworkResponse.UnknownError(IllegalStateException("Empty body for ${response.code()}"))
        }
        val errorBody = response.errorBody()
        val error = try {
            errorBody?.takeIf { it.contentLength() != 0L }?.let { errorConverter.convert(it) }
        } catch (e: Exception) {
            return NetworkResponse.UnknownError(e)
        }
        return NetworkResponse.ServerError(error, response.code())
    }

    override fun execute(): Response<NetworkResponse<Any, Any>> = throw UnsupportedOperationException("Only suspend calls")
    override fun clone(): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(delegate.clone(), errorConverter)
    override fun isExecuted(): Boolean = delegate.isExecuted
    override fun cancel() = delegate.cancel()
    override fun isCanceled(): Boolean = delegate.isCanceled
    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()
}
