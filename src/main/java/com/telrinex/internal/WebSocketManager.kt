/*
 * Keeps one WebSocket to the backend open while the driver is on duty, and routes what arrives on
 * it. initialize collects driverFlow and calls connectSuspend or closeSocket as duty changes, and
 * onStateChange does the same as network connectivity changes. connectSuspend builds the socket
 * through recreateWebSocketIfNeeded and createSocketSuspend and connects asynchronously; the
 * listener then sends the subscribe message, and the server's subscribe reply sets subscribed,
 * which location and ping sends require. Incoming text is sorted by channel and type into
 * subscribe, auth, diff and ping handling, and each disconnect or connect error goes through
 * scheduleReconnect, which retries on the main looper with a growing delay.
 */
package com.telrinex.internal

import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.neovisionaries.ws.client.ThreadType
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketListener
import com.neovisionaries.ws.client.WebSocketState
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.APIConfig
import com.telrinex.sdk.internal.api.requestObjects.ModelDiffUpdate
import com.telrinex.sdk.internal.api.requestObjects.TaskLocationData
import com.telrinex.sdk.internal.api.requestObjects.WebSocketAuthMessage
import com.telrinex.sdk.internal.api.requestObjects.WebSocketDiffUpdateMessage
import com.telrinex.sdk.internal.api.requestObjects.WebSocketLocationContainer
import com.telrinex.sdk.internal.api.requestObjects.WebSocketMessage
import com.telrinex.sdk.internal.api.requestObjects.WebSocketPingMessage
import com.telrinex.sdk.internal.api.requestObjects.WebSocketSubscribe
import com.telrinex.sdk.internal.models.exceptions.WebSocketInvalidAuthException
import com.telrinex.sdk.internal.unreleasedInterfaces.ConnectivityStateListener
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.annotation.Property
import org.koin.core.annotation.Single
import java.io.IOException
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Koin keeps a single instance, and wsUrl is injected from the Koin property of that name.
 */
@Single
internal class WebSocketManager(
    private val sessionRepository: SessionRepository,
    private val websocketMessageProcessor: DiffUpdateMessageProcessor,
    private val intervalDataFetcher: IntervalDataFetcher,
    private val coroutineAppScope: CoroutineScope,
    private val apiConfig: APIConfig,
    private val driverRepository: DriverRepository,
    private val tasksRepository: TasksRepository,
    private val componentInitializerCache: ComponentInitializerCache,
    private val organizationRepository: OrganizationRepository,
    private val connectivityProvider: ConnectivityMonitor,
    @Property("wsUrl")
    private val wsUrl: String,
) : ConnectivityStateListener {

    /**
     * Replaced by createSocketSuspend when it is null or CLOSED and never set back to null, so
     * state checks read the last socket made.
     */
    private var webSocket: WebSocket? = null
    /**
     * True from the moment a reconnect is posted until reattemptConnect runs, so a burst of errors
     * and disconnects posts only one retry.
     */
    private var reconnectScheduled = false
    /**
     * Set true only by the server's subscribe reply and false on each disconnect; while false,
     * sends made with checkSubscription fail.
     */
    private var subscribed = false
    /**
     * Time of the last ping from the server; null until the first one and after closeSocket, and
     * checkPingTimeout does nothing while it is null.
     */
    private var lastPingReceived: Date? = null
    /**
     * Created with the first socket and shut down by closeSocket, so a later createSocketSuspend
     * makes a fresh executor.
     */
    private var pingExecutor: ScheduledExecutorService? = null
    private var pingMonitorFuture: ScheduledFuture<*>? = null
    /**
     * Set by auth error 1999; while true connectSuspend refuses to connect, and only the off-duty
     * to on-duty change seen in driverFlow clears it.
     */
    private var hotFixDisableWebsocket = false

    /**
     * True between a connect request and the listener callback that ends the attempt, so a second
     * connectSuspend does not start another connect meanwhile.
     */
    private var connecting = false
    /**
     * Delay in milliseconds for the next reconnect, grown by scheduleReconnect and reset to 0 once
     * a connection succeeds.
     */
    private var reconnectDelayMs = 0
    private var driverUpdatesJob: Job? = null
    /**
     * Duty state as last seen in driverFlow; scheduleReconnect needs it together with the
     * repository's isOnDuty before it retries.
     */
    private var onDuty = false
    /**
     * Serialises connectSuspend across coroutines so the isSocketOpen and connecting checks and
     * the socket creation run as one step.
     */
    private val connectLock = Mutex()

    /**
     * Callbacks that end a connect attempt, whether by success, error or disconnect, clear
     * connecting so a later connectSuspend can try again.
     */
    private val webSocketListener = object : WebSocketListener {
        override fun handleCallbackError(websocket: WebSocket, cause: Throwable) {
            connecting = false
            TelrinexLogger.getInstance().v(TAG, "Websocket callbak error ${cause.message}")
        }

        override fun onConnectError(websocket: WebSocket, cause: WebSocketException) {
            connecting = false
            TelrinexLogger.getInstance().d(TAG, "Websocket onConnectError $cause")
            // Only a socket that did not reach OPEN schedules a retry from here.
            if (websocket.state != WebSocketState.OPEN) {
                onConnectionError(cause)
            }
        }

        override fun onConnected(websocket: WebSocket, headers: Map<String, List<String>>) {
            connecting = false
            TelrinexLogger.getInstance().d(TAG, "Websocket connected")
            // The subscribe message goes out with checkSubscription false, since subscribed stays
            // false until the server answers.
            subscribe()
            // The next failure after a successful connect starts again from the shortest step,
            // 5000 ms.
            resetReconnectDelay()
        }

        override fun onDisconnected(
            websocket: WebSocket,
            serverCloseFrame: WebSocketFrame,
            clientCloseFrame: WebSocketFrame,
            closedByServer: Boolean
        ) {
            connecting = false
            TelrinexLogger.getInstance().e(TAG, "Websocket disconnected, closedByServer: $closedByServer")
            // Cleared before the retry is scheduled, so sends that need a subscription fail until
            // the new socket is subscribed again.
            setSubscribed(false)
            // This also runs after closeSocket disconnects on purpose; scheduleReconnect then
            // decides by duty state whether to retry.
            onDisconnection(closedByServer)
        }

        override fun onError(websocket: WebSocket, cause: WebSocketException) {
            TelrinexLogger.getInstance().d(TAG, "Websocket onError $cause")
            connecting = false
            handleSocketError(cause)
        }

        override fun onSendError(websocket: WebSocket, cause: WebSocketException, frame: WebSocketFrame) {
            TelrinexLogger.getInstance().d(TAG, "Websocket onSendError $cause")
        }

        override fun onStateChanged(websocket: WebSocket, newState: WebSocketState) {
            TelrinexLogger.getInstance().d(TAG, "Websocket onStateChanged $newState")
        }

        override fun onTextMessage(websocket: WebSocket, text: String) {
            TelrinexLogger.getInstance().d(TAG, "Websocket message arrived: $text")
            handleTextMessage(text)
        }

        override fun onUnexpectedError(websocket: WebSocket, cause: WebSocketException) {
            TelrinexLogger.getInstance().d(TAG, "Websocket onUnexpectedError $cause")
        }

        override fun onTextMessage(websocket: WebSocket, data: ByteArray) {
            TelrinexLogger.getInstance().e(TAG, data.toString())
        }

        override fun onBinaryFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onBinaryMessage(websocket: WebSocket, binary: ByteArray) {}
        override fun onCloseFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onContinuationFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onFrameError(websocket: WebSocket, cause: WebSocketException, frame: WebSocketFrame) {}
        override fun onFrameSent(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onFrameUnsent(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onMessageDecompressionError(websocket: WebSocket, cause: WebSocketException, compressed: ByteArray) {}
        override fun onMessageError(websocket: WebSocket, cause: WebSocketException, frames: List<WebSocketFrame>) {}
        override fun onPingFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onSendingFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onSendingHandshake(websocket: WebSocket, requestLine: String, headers: List<Array<String>>) {}
        override fun onTextFrame(websocket: WebSocket, frame: WebSocketFrame) {}
        override fun onTextMessageError(websocket: WebSocket, cause: WebSocketException, data: ByteArray) {}
        override fun onThreadCreated(websocket: WebSocket, threadType: ThreadType, thread: Thread) {}
        override fun onThreadStarted(websocket: WebSocket, threadType: ThreadType, thread: Thread) {}
        override fun onThreadStopping(websocket: WebSocket, threadType: ThreadType, thread: Thread) {}
    }

    /**
     * Only ConnectedLegacy and Connected count as online, and they connect only with an
     * authenticated session and an on-duty driver; an IllegalStateException from isOnDuty is
     * treated as off duty. NotConnectedState closes the socket and stops the ping monitor, and any
     * other state is ignored.
     */
    override fun onStateChange(state: NetworkState) {
        if (state is NetworkState.ConnectedState.ConnectedLegacy || state is NetworkState.ConnectedState.Connected) {
            if (componentInitializerCache.isAuthenticated) {
                try {
                    val isOnDuty = driverRepository.isOnDuty()
                    if (!isOnDuty) {
                        return
                    }
                } catch (e: IllegalStateException) {
                    return
                }
                coroutineAppScope.launch {
                    connectSuspend()
                }
            }
        } else if (state is NetworkState.NotConnectedState) {
            closeSocket()
        }
    }

    /**
     * Debug snapshot; the driverUpdatesJob entry prints true while a job exists and is not
     * cancelled, and false when there is none.
     */
    override fun toString(): String {
        return "WebSocketManager: " +
                "isSubscribed = $subscribed, " +
                "lastPingReceived = $lastPingReceived, " +
                "pingMonitorService = $pingExecutor., " +
                "pingMonitorAction = $pingMonitorFuture, " +
                "webSocketState = ${webSocket?.state}, " +
                "currentDutyStatus = $onDuty, " +
                "driverUpdatesJob = ${driverUpdatesJob?.isCancelled == false}, " +
                "hotFixDisableWebsocket = $hotFixDisableWebsocket" + '\n'
    }

    private fun resetReconnectDelay() {
        reconnectDelayMs = 0
    }

    private fun setSubscribed(value: Boolean) {
        subscribed = value
    }

    /**
     * Run by the ping executor. Example: with the last ping at time t and a check at t plus 125 s,
     * 125000 ms is more than 120000, so closeSocket disconnects an open socket.
     */
    private fun checkPingTimeout() {
        val lastPing = lastPingReceived
        if (lastPing != null && Date().time - lastPing.time > 120 * 1000) {
            TelrinexLogger.getInstance().e(TAG, "Last ping was received more than 2 minutes ago, disconnecting socket")
            closeSocket()
        }
    }

    /**
     * Handles a ping received from the server: it records the receipt time read by
     * checkPingTimeout, then answers. The answer needs a subscription, so an unsubscribed socket
     * records the ping but sends nothing.
     */
    private fun sendPing() {
        lastPingReceived = Date()
        sendPingMessage()
    }

    private fun sendPingMessage(): Boolean {
        return sendMessage(WebSocketPingMessage(), true)
    }

    /**
     * Returns false with nothing sent when no access token is stored. Sent with checkSubscription
     * false, because the server's answer to this message is what makes isReady true; also used to
     * resubscribe after a session refresh.
     */
    fun subscribe(): Boolean {
        val accessToken = sessionRepository.getAuthInfo()?.accessToken
        if (accessToken != null) {
            return sendMessage(WebSocketSubscribe(accessToken), false)
        }
        return false
    }

    /**
     * True only when the socket is open and the server has confirmed the subscription.
     */
    fun isReady(): Boolean {
        return isSocketOpen() && subscribed
    }

    fun isSocketOpen(): Boolean {
        if (webSocket?.isOpen == true) {
            return true
        }
        return false
    }

    /**
     * The network listener and the driverFlow collector are removed first, so neither can start a
     * new connection once the socket is closed.
     */
    fun destroy() {
        TelrinexLogger.getInstance().d(TAG, "destroySuspend")
        connectivityProvider.removeListener(this)
        driverUpdatesJob?.cancel()
        onDuty = false
        closeSocket()
    }

    /**
     * Registers for connectivity changes and restarts the driverFlow collection, cancelling any
     * earlier job so repeated calls leave one collector. Each on-duty emission calls
     * connectSuspend, which does nothing while the socket is open or connecting; a null driver or
     * an off-duty emission closes the socket.
     */
    fun initialize() {
        TelrinexLogger.getInstance().d(TAG, "initializeSuspend")
        connectivityProvider.addListener(this)
        driverUpdatesJob?.cancel()
        driverUpdatesJob = coroutineAppScope.launch {
            driverRepository.driverFlow.collect {
                if (it != null && it.onDuty) {
                    //On-duty
                    if (!onDuty) {
                        // Only the change from off to on duty clears the 1999 block, so repeated
                        // on-duty emissions do not undo it.
                        hotFixDisableWebsocket = false
                        onDuty = true
                    }
                    connectSuspend()
                } else {
                    onDuty = false
                    closeSocket()
                }
            }
        }
    }

    /**
     * Sends one location fix and returns false unless the socket is ready. Coordinates are listed
     * longitude first. The mock flag uses isMock from API level S and isFromMockProvider below it,
     * and is false for any fix whose provider is "MY_PROVIDER".
     */
    fun sendLocation(location: Location): Boolean {
        val coordinates = listOf(location.longitude, location.latitude)
        val isMockLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            location.isMock && (location.provider == null || location.provider != "MY_PROVIDER")
        else location.isFromMockProvider && (location.provider == null || location.provider != "MY_PROVIDER")

        val locationData = TaskLocationData(
            coordinates,
            location.altitude,
            location.speed.toDouble(),
            location.bearing.toDouble(),
            location.accuracy.toDouble(),
            isMockLocation
        )
        val msg = WebSocketLocationContainer(locationData)
        return sendMessage(msg, true)
    }

    /**
     * Parses twice: once into WebSocketMessage to read channel and type, then again into the
     * specific type for auth and diff. Messages whose channel and type match none of the four
     * pairs are dropped without a log; unparsable ones or ones missing either field are logged.
     */
    fun handleTextMessage(textMessage: String) {
        val message = parseMessage(textMessage)
        if (message != null && message.channel != null && message.type != null) {
            if (message.channel == "subscribe" && message.type == "subscribe") {
                // Server confirmation of the subscription; from here isReady can be true.
                subscribed = true
            } else if (message.channel == "admin" && message.type == "auth") {
                handleAuthMessage(textMessage)
            } else if (message.channel == "sync" && message.type == "diff") {
                handleDiffUpdate(textMessage)
            } else if (message.channel == "ping" && message.type == "ping") {
                sendPing()
            }
        } else {
            TelrinexLogger.getInstance().e(TAG, "Could not process message: $textMessage")
        }
    }

    /**
     * Returns without action when the 1999 block is set, the socket is already open or a connect
     * is pending. Otherwise it reuses or builds a socket and starts an asynchronous connect, whose
     * outcome arrives through the listener.
     */
    private suspend fun connectSuspend() = connectLock.withLock {
        if (!hotFixDisableWebsocket) {
            TelrinexLogger.getInstance().d(TAG, "WebSocket connection attempt requested isConnected: ${isSocketOpen()}, isConnecting: $connecting")
            if (!isSocketOpen() && !connecting) {
                connecting = true
                if (recreateWebSocketIfNeeded()) {
                    TelrinexLogger.getInstance().e(TAG, "WebSocket connection attempt honored")
                    webSocket?.connectAsynchronously()
                } else {
                    // No socket could be made, so no callback will clear the flag.
                    connecting = false
                }
            }
        } else {
            TelrinexLogger.getInstance().e(TAG, "Websocket won't connect - error code 1999 send and we won't retry till on duty call")
        }
    }

    /**
     * Creates the socket with a 10000 ms connect timeout and the SSL socket factory of the shared
     * OkHttp client, registers the listener and starts the ping monitor if none is running. A
     * models fetch follows each new socket. Only IOException is caught and reported as false.
     */
    private suspend fun createSocketSuspend(): Boolean {
        return try {
            val factory = WebSocketFactory()
            webSocket = factory.setSSLSocketFactory(apiConfig.okHttpClient?.sslSocketFactory).createSocket(wsUrl, 10000)
            webSocket?.addListener(webSocketListener)
            TelrinexLogger.getInstance().d(TAG, "Web Socket created successfully")
            if (pingExecutor == null)
                pingExecutor = Executors.newSingleThreadScheduledExecutor()

            if (pingMonitorFuture == null) {
                // First check after 120 s, then every 110 s; the future is kept so closeSocket can
                // cancel it, and its presence stops a second socket from scheduling a second
                // monitor.
                pingMonitorFuture = pingExecutor?.scheduleAtFixedRate(::checkPingTimeout, 120, 110, TimeUnit.SECONDS)
            }
            //fetch diff on creation
            intervalDataFetcher.fetchModels()
            true
        } catch (e: IOException) {
            TelrinexLogger.getInstance().e(TAG, "Can't create web socket ${e.message}")
            false
        }
    }

    /**
     * A socket in any state other than CLOSED is reused as it is; only a missing or CLOSED one is
     * replaced.
     */
    private suspend fun recreateWebSocketIfNeeded(): Boolean {
        TelrinexLogger.getInstance().d(TAG, "recreateWebSocketIfNeeded: current state = ${webSocket?.state}")
        if (webSocket == null || webSocket?.state == WebSocketState.CLOSED) {
            return createSocketSuspend()
        } else {
            return true
        }
    }

    /**
     * Retries only while both the local and the repository duty state say on duty; otherwise the
     * socket is closed, which also stops the ping monitor.
     */
    private fun scheduleReconnect() {
        // destroy and going off duty clear onDuty first, so their own disconnect does not reconnect.
        val isOnDuty = onDuty && driverRepository.isOnDuty()
        if (isOnDuty) {
            if (reconnectScheduled) {
                return //another reconnect is scheduled already. Abort.
            }
            reconnectScheduled = true
            // Example: from 0, successive retries wait 5000, 10000 and so on up to 120000, then
            // 125000; the next one sees 125000 above 120000 and drops to 1000, and growth restarts
            // from there.
            if (reconnectDelayMs > 2 * 60 * 1000) {
                reconnectDelayMs = 1000
            } else {
                reconnectDelayMs += 5000
            }
            TelrinexLogger.getInstance().v(TAG, "WebSocket reconnection will be attempted in ${reconnectDelayMs}ms")
            // The retry fires on the main thread and reattemptConnect hands the connect to the
            // coroutine scope.
            Handler(Looper.getMainLooper()).postDelayed(::reattemptConnect, reconnectDelayMs.toLong())
        } else {
            closeSocket()
        }
    }

    /**
     * The flag is cleared before launching, so a failure of this attempt can schedule the next
     * one.
     */
    private fun reattemptConnect() {
        TelrinexLogger.getInstance().v(TAG, "Reattempting WebSocket reconnection")
        reconnectScheduled = false
        coroutineAppScope.launch {
            connectSuspend()
        }
    }

    private fun handleDiffUpdate(textMessage: String) {
        val diffMessage = Gson().fromJson(textMessage, WebSocketDiffUpdateMessage::class.java)
        applyDiffUpdates(diffMessage.updates)
    }

    /**
     * An error of 0 needs no handling; any other code goes through handleSocketError as an auth
     * error carrying that code.
     */
    private fun handleAuthMessage(textMessage: String) {
        val authMessage = Gson().fromJson(textMessage, WebSocketAuthMessage::class.java)
        if (authMessage != null && authMessage.error != 0) {
            handleSocketError(WebSocketInvalidAuthException(authMessage.error))
        }
    }

    /**
     * Returns true only after the text is handed to sendText. With checkSubscription the socket
     * must be ready, otherwise just open; an exception while serialising or sending is logged and
     * returns false.
     */
    private fun sendMessage(message: WebSocketMessage, checkSubscription: Boolean): Boolean {
        // the subscribe message carries the access token, so its content stays out of the log
        val hideContent = message is WebSocketSubscribe
        try {
            val json = Gson().toJson(message)
            val loggedJson = if (hideContent) "[subscribe message]" else json
            val socketIsReady = if (checkSubscription) isReady() else isSocketOpen()
            if (socketIsReady) {
                webSocket?.sendText(json)
                TelrinexLogger.getInstance().d(TAG, "Websocket sending Message: $loggedJson")
                return true
            } else {
                TelrinexLogger.getInstance().e(TAG, "NOT Sending Message: $loggedJson")
            }
        } catch (e: Exception) {
            val loggedMessage: Any = if (hideContent) "[subscribe message]" else message
            TelrinexLogger.getInstance().e(TAG, "NOT Sending Message: $loggedMessage $e")
        }
        return false
    }

    /**
     * Only JsonSyntaxException is caught; the null returned then makes handleTextMessage log the
     * message as unprocessable.
     */
    private fun parseMessage(textMessage: String): WebSocketMessage? {
        try {
            return Gson().fromJson(textMessage, WebSocketMessage::class.java)
        } catch (e: JsonSyntaxException) {
            TelrinexLogger.getInstance().e(TAG, "Could not parse WebSocket message: $textMessage")
        }
        return null
    }

    private fun applyDiffUpdates(updates: List<ModelDiffUpdate>?) {
        if (updates != null) {
            val cachesConsistent = websocketMessageProcessor.processUpdates(updates)

            // processUpdates is true when the caches stayed consistent: the cached org, driver and
            // tasks are then published as they are. Otherwise the models are fetched again. Null
            // updates are ignored.
            if (cachesConsistent) {
                organizationRepository.publishOrganization()
                driverRepository.publishDriver()
                tasksRepository.publishTasks()
            } else {
                coroutineAppScope.launch {
                    intervalDataFetcher.fetchModels()
                }
            }
        }
    }

    private fun onConnectionError(cause: Throwable?) {
        TelrinexLogger.getInstance().w(TAG, "WebSocket connection error detected = ${cause?.message}")
        scheduleReconnect()
    }

    private fun onDisconnection(closedByServer: Boolean) {
        TelrinexLogger.getInstance().d(TAG, "WebSocket disconnection detected, closedByServer=$closedByServer")
        scheduleReconnect()
    }

    /**
     * Synchronized because it is reached from the ping executor, listener callbacks and
     * coroutines. The ping monitor and its executor are stopped together and made again by the
     * next createSocketSuspend.
     */
    @Synchronized private fun closeSocket() {
        if (isSocketOpen()) {
            webSocket?.disconnect()
        }
        if (pingMonitorFuture != null && pingExecutor != null) {
            pingMonitorFuture?.cancel(true)
            pingExecutor?.shutdown()
            pingMonitorFuture = null
            pingExecutor = null
        }
        lastPingReceived = null
    }

    /**
     * Non-auth errors close the socket and schedule a reconnect. Auth errors are chosen by code:
     * expired tokens refresh the session and resubscribe, an unsupported client closes and
     * retries, suspension invalidates the session, 1999 blocks connecting, and other codes are
     * only logged.
     */
    private fun handleSocketError(cause: Throwable) {
        TelrinexLogger.getInstance().d(TAG, "WebSocket error $cause")
        if (cause is WebSocketInvalidAuthException) {
            when (cause.errorCode) {
                WebSocketInvalidAuthException.AuthErrorCodeAuthExpired1, WebSocketInvalidAuthException.AuthErrorCodeAuthExpired2 -> {
                    TelrinexLogger.getInstance().e(TAG, "WebSocket: AuthToken expired, trying to refresh token ${cause.errorCode}")
                    coroutineAppScope.launch {
                        try {
                            val authInfo = sessionRepository.getAuthInfo()
                            // On success only the subscribe message is resent, on the current
                            // socket. INVALID_TOKEN, ORG_SUSPENDED and INTERNAL_ERROR end the
                            // session, other statuses do nothing, and an IOException leaves the
                            // session as it is.
                            when (sessionRepository.refreshSession(authInfo)) {
                                SdkStatus.SUCCESS -> {
                                    TelrinexLogger.getInstance().e(TAG, "Websocket session refresh - success")
                                    subscribe()
                                }
                                SdkStatus.INVALID_TOKEN,
                                SdkStatus.ORG_SUSPENDED,
                                SdkStatus.INTERNAL_ERROR -> {
                                    TelrinexLogger.getInstance().e(TAG, "Websocket session refresh - logout")
                                    sessionRepository.invalidateSession()
                                }
                                else -> {}
                            }
                        } catch (e: IOException) {
                            TelrinexLogger.getInstance().e(TAG, "Websocket session not refreshed - ignore: $e")
                        }
                    }
                }

                WebSocketInvalidAuthException.AuthErrorCodeClientNotSupported -> {
                    TelrinexLogger.getInstance().e(TAG, "WebSocket: Client is not supported")
                    closeSocket()
                    // If the disconnect from closeSocket also schedules a retry, the
                    // reconnectScheduled guard keeps it to one pending retry.
                    scheduleReconnect()
                }

                WebSocketInvalidAuthException.AuthErrorCodeShouldSuspendConnection -> {
                    TelrinexLogger.getInstance().e(TAG, "WebSocket: error code ${cause.errorCode} received")
                    sessionRepository.invalidateSession()
                }

                1999 -> {
                    TelrinexLogger.getInstance().e(TAG, "WebSocket: error code ${cause.errorCode} received")
                    // Set before closing, so when the disconnect leads to reattemptConnect,
                    // connectSuspend sees the flag and declines.
                    hotFixDisableWebsocket = true
                    closeSocket()
                }
                else -> TelrinexLogger.getInstance().e(TAG, "Websocket error unknown")
            }
        } else {
            TelrinexLogger.getInstance().e(TAG, "WebSocket: other error - reconnecting")
            closeSocket()
            scheduleReconnect()
        }
    }

    companion object {
        private const val TAG = "SDK:WebSocketManager"
    }
}
