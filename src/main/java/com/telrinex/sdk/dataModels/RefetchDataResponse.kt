package com.telrinex.sdk.dataModels

/**
 * Only two outcomes: ERROR carries no detail on why the refetch failed.
 */
enum class RefetchDataResponse {
    /* Data could not be obtained correctly or an error occurred. */
    ERROR,
    /* Data was obtained and updated correctly. */
    SUCCESS
}
