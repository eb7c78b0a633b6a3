/*
 * Declares the worker-facing REST endpoints as a Retrofit interface, and APIConfig turns it into
 * the proxy stored in API.workerServices. Paths are relative to the configured baseUrl. Each
 * method is a suspend call returning NetworkResponse, with APIError as the error body type. Only
 * loginSuspend takes an Authorization header argument, the value that API.generateBasicAuthHeader
 * produces. Every other call carries whatever headers the client's interceptors add.
 */
package com.telrinex.sdk.internal.api

import com.google.gson.JsonObject
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.internal.api.requestObjects.AccountInvitationBody
import com.telrinex.sdk.internal.api.requestObjects.BatchLocationsRequestBody
import com.telrinex.sdk.internal.api.requestObjects.Credentials
import com.telrinex.sdk.internal.api.requestObjects.DeleteAccountBody
import com.telrinex.sdk.internal.api.requestObjects.GcmRegistrationContainer
import com.telrinex.sdk.internal.api.requestObjects.HTTPLocationContainer
import com.telrinex.sdk.internal.api.requestObjects.LoginBody
import com.telrinex.sdk.internal.api.requestObjects.ProvisioningBody
import com.telrinex.sdk.internal.api.requestObjects.ProvisioningBodyV2
import com.telrinex.sdk.internal.api.requestObjects.RefreshToken
import com.telrinex.sdk.internal.api.requestObjects.SelfAssignBody
import com.telrinex.sdk.internal.api.requestObjects.StartTaskRequestBody
import com.telrinex.sdk.internal.api.requestObjects.StatusData
import com.telrinex.sdk.internal.api.requestObjects.TaskCompletionDetailsBody
import com.telrinex.sdk.internal.api.requestObjects.VerifySMSCodeBody
import com.telrinex.sdk.internal.api.requestObjects.WorkerStatusBody
import com.telrinex.sdk.internal.api.responseObjects.APIError
import com.telrinex.sdk.internal.api.responseObjects.AuthResponse
import com.telrinex.sdk.internal.api.responseObjects.AuthTokens
import com.telrinex.sdk.internal.api.responseObjects.ChatContactsContainer
import com.telrinex.sdk.internal.api.responseObjects.CompleteTaskResponse
import com.telrinex.sdk.internal.api.responseObjects.CompletedTasksResponse
import com.telrinex.sdk.internal.api.responseObjects.DeleteAccountResponse
import com.telrinex.sdk.internal.api.responseObjects.ProvisioningNonce
import com.telrinex.sdk.internal.api.responseObjects.ProvisioningResponse
import com.telrinex.sdk.internal.api.responseObjects.ProvisioningResponseV2
import com.telrinex.sdk.internal.api.responseObjects.SelfAssignedTaskListContainer
import com.telrinex.sdk.internal.api.responseObjects.TaskListContainer
import com.telrinex.sdk.internal.api.responseObjects.TwilioTokenResponse
import com.telrinex.sdk.internal.models.data.CTaskInt
import com.telrinex.sdk.internal.models.data.DriverInt
import com.telrinex.sdk.internal.models.data.OrganizationInt

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interface with API for Worker
 */
internal interface WorkerServices {
    // Authentication
    @POST("auth/login/workerSDK")
    suspend fun loginSuspend(@Header("Authorization") auth: String, @Body loginBody: LoginBody): NetworkResponse<AuthResponse, APIError>

    /**
     * Sends the refresh token in the body and returns new AuthTokens; it declares no header of its
     * own.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body refreshToken: RefreshToken): NetworkResponse<AuthTokens, APIError>

    /**
     * Success carries the raw ResponseBody, left unparsed for the caller.
     */
    @POST("auth/logout")
    suspend fun logout(): NetworkResponse<ResponseBody, APIError>

    /**
     * Retrofit URL-encodes the workerId value before substituting it into the path.
     */
    @PUT("workers/{workerId}/password")
    suspend fun setWorkerPermanentPasswordSuspend(@Path("workerId") workerId: String, @Body permanentPassword: Credentials): NetworkResponse<ResponseBody, APIError>

    /**
     * Takes only credentials, with no worker id in the path.
     */
    @POST("workers/passwordReset")
    suspend fun resetWorkerPasswordSuspend(@Body credentials: Credentials): NetworkResponse<ResponseBody, APIError>

    /**
     * Posts the push registration id wrapped in GcmRegistrationContainer.
     */
    @POST("auth/gcm/regId")
    suspend fun submitGcmRegistrationId(@Body gcmRegistrationId: GcmRegistrationContainer): NetworkResponse<ResponseBody, APIError>

    // Tasks and driver
    @GET("workers/appConfig")
    suspend fun getRemoteConfigSuspend(): NetworkResponse<JsonObject, APIError>

    /**
     * The query flags are fixed in the annotation, so every call sends the same parameters and the
     * method takes no arguments.
     */
    @GET("tasks?disablePagination=T&includeSelfAssignable=true")
    suspend fun getTasks(): NetworkResponse<TaskListContainer, APIError>

    /**
     * Sends a single location sample; pushBatchLocations sends many at once.
     */
    @PUT("workers/{workerId}/location")
    suspend fun setWorkerLocation(@Path("workerId") workerId: String, @Body location: HTTPLocationContainer): NetworkResponse<ResponseBody, APIError>

    /**
     * Duty status goes in the body, with the worker chosen by the path id.
     */
    @PUT("workers/{workerId}/status")
    suspend fun setWorkerDutyStatus(@Path("workerId") workerId: String, @Body status: WorkerStatusBody): NetworkResponse<ResponseBody, APIError>

    /**
     * The response body is parsed as a JSON array of DriverInt.
     */
    @GET("workers")
    suspend fun getDrivers(): NetworkResponse<List<DriverInt>, APIError>

    /**
     * Fetches one task by id and parses it as CTaskInt.
     */
    @GET("tasks/{taskId}")
    suspend fun getCompletedTask(@Path("taskId") taskId: String): NetworkResponse<CTaskInt, APIError>

    /**
     * Writes StatusData to the worker's userData path.
     */
    @PUT("workers/{workerId}/userData")
    suspend fun setWorkerUserData(@Path("workerId") workerId: String, @Body statusData: StatusData): NetworkResponse<ResponseBody, APIError>

    /**
     * Takes a prebuilt RequestBody, so the caller sets both the content and its media type; the
     * response is the updated DriverInt.
     */
    @PUT("workers/{workerId}")
    suspend fun updateWorker(@Path("workerId") workerId: String, @Body updatesBody: RequestBody): NetworkResponse<DriverInt, APIError>

    /**
     * Start details go in the body; the response body is returned unparsed.
     */
    @POST("tasks/{taskId}/start")
    suspend fun startTask(@Path("taskId") taskId: String, @Body startTaskRequestBody: StartTaskRequestBody): NetworkResponse<ResponseBody, APIError>

    /**
     * Unlike startTask, the reply is parsed into CompleteTaskResponse.
     */
    @POST("tasks/{taskId}/complete")
    suspend fun completeTask(@Path("taskId") taskId: String, @Body completionDetailsBody: TaskCompletionDetailsBody): NetworkResponse<CompleteTaskResponse, APIError>

    /**
     * Posts the removal request with DeleteAccountBody and returns DeleteAccountResponse.
     */
    @POST("compliance/requestRemoval/worker")
    suspend fun deleteAccount(@Body deleteAccountBody: DeleteAccountBody): NetworkResponse<DeleteAccountResponse, APIError>

    /**
     * Posts many locations in one request for the worker in the path.
     */
    @POST("workers/{workerId}/locationBatch")
    suspend fun pushBatchLocations(@Path("workerId") workerId: String, @Body batchLocationsRequestBody: BatchLocationsRequestBody): NetworkResponse<ResponseBody, APIError>

    /**
     * Shares its path with provisioningV2Suspend; which body and response types are used depends
     * only on which method the caller invokes.
     */
    @POST("auth/provision")
    suspend fun provisioningSuspend(@Body provisioningBody: ProvisioningBody): NetworkResponse<ProvisioningResponse, APIError>

    /**
     * Same endpoint as provisioningSuspend, using the V2 body and response types.
     */
    @POST("auth/provision")
    suspend fun provisioningV2Suspend(@Body provisioningBody: ProvisioningBodyV2): NetworkResponse<ProvisioningResponseV2, APIError>

    /**
     * Submits the SMS verification body and returns the same ProvisioningResponse type as
     * provisioningSuspend.
     */
    @POST("auth/provision/verifyownership")
    suspend fun verifySMSCodeSuspend(@Body verifySMSCodeBody: VerifySMSCodeBody): NetworkResponse<ProvisioningResponse, APIError>

    /**
     * The phone value is URL-encoded into the path segment.
     */
    @GET("auth/provision/{phone}/nonce")
    suspend fun getProvisioningNonce(@Path("phone") phone: String): NetworkResponse<ProvisioningNonce, APIError>

    /**
     * The response body is parsed as a JSON array of OrganizationInt.
     */
    @GET("organizations")
    suspend fun getOrganizations(): NetworkResponse<List<OrganizationInt>, APIError>

    /**
     * Sends the worker's invitation response in AccountInvitationBody.
     */
    @PUT("workers/{workerId}/accountInvitation")
    suspend fun respondToInvitation(@Path("workerId") workerId: String, @Body invitationBody: AccountInvitationBody): NetworkResponse<ResponseBody, APIError>

    /**
     * A null "to" is left out of the query string, while from, modifiedAfter and the _ps page size
     * are always sent.
     */
    @GET("workers/{workerId}/completedTasks")
    suspend fun getCompletedTasks(@Path("workerId") workerId: String, @Query("from") from: Long, @Query("to") to: Long?, @Query("modifiedAfter") modifiedAfter: Long, @Query("_ps") paginationCount: Int): NetworkResponse<CompletedTasksResponse, APIError>

    /**
     * Null timestamps are left out of the query, so only period is required.
     */
    @GET("analytics/worker")
    suspend fun getAnalytics(@Query("period") period: String, @Query("startTimestamp") startTimestamp: Long?, @Query("endTimestamp") endTimestamp: Long?): NetworkResponse<JsonObject, APIError>

    /**
     * Same endpoint as getAnalytics, but it also sends periodDuration, and both timestamps are
     * required.
     */
    @GET("analytics/worker")
    suspend fun getCustomAnalytics(@Query("period") period: String, @Query("periodDuration") periodDuration: String, @Query("startTimestamp") startTimestamp: Long, @Query("endTimestamp") endTimestamp: Long): NetworkResponse<JsonObject, APIError>

    /**
     * Takes no arguments and returns ChatContactsContainer.
     */
    @GET("chat/contacts")
    suspend fun chatAvailableContacts(): NetworkResponse<ChatContactsContainer, APIError>

    /**
     * Posts with no body and parses the reply as TwilioTokenResponse.
     */
    @POST("chat/auth/authorize")
    suspend fun twilioToken(): NetworkResponse<TwilioTokenResponse, APIError>

    /**
     * Overloads selfAssign: this form sends a SelfAssignBody, while the next one puts a task id in
     * the path.
     */
    @POST("workers/selfAssign/component")
    suspend fun selfAssign(@Body selfAssignBody: SelfAssignBody): NetworkResponse<SelfAssignedTaskListContainer, APIError>

    /**
     * Posts to the task-specific path with no body.
     */
    @POST("workers/selfAssign/{taskId}")
    suspend fun selfAssign(@Path("taskId") taskId: String): NetworkResponse<SelfAssignedTaskListContainer, APIError>

    @Multipart
    @POST("image")
    suspend fun uploadWorkerImage(@Part image: MultipartBody.Part?, @Part("setImageOnModel") setImageOnModel: RequestBody?): NetworkResponse<ResponseBody, APIError>

    /**
     * All three parts are required, and each is a prebuilt MultipartBody.Part that carries its own
     * form-field name because the annotations give none.
     */
    @Multipart
    @POST("image/attachment")
    suspend fun uploadTaskImage(@Part attachmentId: MultipartBody.Part, @Part type: MultipartBody.Part, @Part image: MultipartBody.Part): NetworkResponse<ResponseBody, APIError>
}
