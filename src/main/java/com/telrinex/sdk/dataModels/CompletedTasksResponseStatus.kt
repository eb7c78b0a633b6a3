package com.telrinex.sdk.dataModels

/**
 * The response status data model.
 */
enum class CompletedTasksResponseStatus {
    /**
     * will be set to ```LOADING``` when the request has started but has not finished yet.
     */
    LOADING,
    /**
     * will be set to ```SUCCESS``` when the response parsed as successful.
     */
    SUCCESS,
    /**
     * will be set to ```NETWORK_ERROR``` when there is an issue related to the network.
     */
    NETWORK_ERROR,
    /**
     * will be set to ```INTERNAL_ERROR``` when said error happens internally.
     */
    INTERNAL_ERROR
}
