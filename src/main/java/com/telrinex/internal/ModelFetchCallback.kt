package com.telrinex.internal

internal interface ModelFetchCallback {
    /**
     * Both are suspend functions, so callers must be inside a coroutine.
     */
    suspend fun fetchWithCode(code: String)
    suspend fun fetchNext()
}
