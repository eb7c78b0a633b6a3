// Stand-in for the com.haroldadmin.cnradapter library (not served by the registries here): the result type
// of a suspend Retrofit call, as a 2xx body, an error body of the server, a failed connection or anything else.
package com.haroldadmin.cnradapter

import java.io.IOException

sealed class NetworkResponse<out S : Any, out E : Any> {
    data class Success<S : Any>(val body: S, val code: Int) : NetworkResponse<S, Nothing>()

    data class ServerError<E : Any>(val body: E?, val code: Int) : NetworkResponse<Nothing, E>() {
        val error: Throwable get() = IOException("Server error $code")
    }

    data class NetworkError(val error: IOException) : NetworkResponse<Nothing, Nothing>()

    data class UnknownError(val error: Throwable) : NetworkResponse<Nothing, Nothing>()
}
