package com.telrinex.sdk.internal

import android.util.Log
import timber.log.Timber

//  SDK Logger class, logging is disabled until logcat and/or Timber
//  logging is enabled; when Timber is enabled it takes precedence
//  over logcat.
internal class TelrinexLogger private constructor() {
    // Private properties with default values.
    private var timberEnabled: Boolean = false
    /**
     * Both outputs start disabled, so every logging call does nothing until one is enabled.
     */
    private var logcatEnabled: Boolean = false
    private var level: Int = Log.DEBUG

    //  Shared instance of the Logger as a singleton
    companion object {
        /**
         * Volatile so a thread reading the instance outside the lock sees one fully published by
         * another thread.
         */
        @Volatile
        private var _INSTANCE: TelrinexLogger? = null

        //  Shared instance of the Logger as a singleton
        fun getInstance() =
            _INSTANCE ?: synchronized(this) { _INSTANCE ?: TelrinexLogger().also { _INSTANCE = it } }

        //  Returns the already created shared instance
        private fun requireInstance(): TelrinexLogger = _INSTANCE!!
    }

    //  Truncate the log tag to 23 characters as necessary.
    private fun truncateTAG(tag: String): String {
        // For example, a 30-character tag keeps its first 23 characters; Timber calls never pass
        // through this.
        return if (tag.length > 23) {
            tag.substring(0, 23)
        } else {
            tag
        }
    }

    //  Method used to enable the android logcat logging
    internal fun enableLogcatLog() {
        requireInstance().logcatEnabled = true
    }

    //  Method used to enable Timber logging, then Timber needs to be
    //  previously initialized by the SDK consumer.
    internal fun enableTimberLog() {
        requireInstance().timberEnabled = true
    }

    //  Method used to set the global level for the default SDK loggers, by default
    //  DEBUG level is configured, this method also receives the level to be set as 
    //  an Integer argument, only one of: Log.ERROR, Log.WARN,
    //  Log.DEBUG or Log.VERBOSE is accepted as the level to be set.
    internal fun setLogLevel(level: Int) {
        when (level) {
            // INFO and ASSERT are rejected here and the previous level is kept.
            Log.ERROR, Log.DEBUG, Log.WARN, Log.VERBOSE ->
                requireInstance().level = level

            else ->
                Log.e("SDK:TelrinexLogger", "Log level is not set to neither of Log.ERROR, Log.DEBUG, Log.WARN or Log.VERBOSE")
        }
    }

    //  This method checks if the current global log level is at least the same
    //  minimum level passed as the argument, this is done to avoid printing logs
    //  if the log filter level greater than the one which is being printed
    private fun levelIsAtLeast(messageLevel: Int): Boolean {
        // Levels rank ERROR, WARN, DEBUG, VERBOSE from least to most verbose; a message prints
        // when the set level is at least as verbose as its own. With WARN set, ERROR and WARN
        // print while DEBUG and VERBOSE are dropped.
        return when (messageLevel) {
            Log.ERROR ->
                requireInstance().level == Log.ERROR ||
                        requireInstance().level == Log.WARN ||
                        requireInstance().level == Log.DEBUG ||
                        requireInstance().level == Log.VERBOSE

            Log.DEBUG -> requireInstance().level == Log.DEBUG || requireInstance().level == Log.VERBOSE
            Log.WARN ->
                requireInstance().level == Log.WARN || requireInstance().level == Log.DEBUG || requireInstance().level == Log.VERBOSE
            Log.VERBOSE -> requireInstance().level == Log.VERBOSE
            else -> {
                Log.e("SDK::TelrinexLogger", "Wrong logging level")
                false
            }
        }
    }

    //  Prints a message at DEBUG level
    internal fun d(
        tag: String,
        msg: String?,
    ) {
        if (levelIsAtLeast(Log.DEBUG)) {
            // Timber wins when both are enabled; it gets the full tag and even a null message,
            // while the logcat path truncates the tag and skips null messages.
            if (requireInstance().timberEnabled) {
                Timber.tag(tag).d(msg)
            } else if (requireInstance().logcatEnabled) {
                if (msg != null) {
                    Log.d(truncateTAG(tag), msg)
                }
            }
        }
    }

    //  Prints a message at ERROR level
    internal fun e(
        tag: String,
        msg: String?,
    ) {
        if (levelIsAtLeast(Log.ERROR)) {
            if (requireInstance().timberEnabled) {
                Timber.tag(tag).e(msg)
            } else if (requireInstance().logcatEnabled) {
                if (msg != null) {
                    Log.e(truncateTAG(tag), msg)
                }
            }
        }
    }

    //  Prints a throwable at ERROR level
    internal fun e(
        tag: String,
        throwable: Throwable,
    ) {
        if (levelIsAtLeast(Log.ERROR)) {
            if (requireInstance().timberEnabled) {
                Timber.tag(tag).e(throwable)
            } else if (requireInstance().logcatEnabled) {
                // Logcat gets only the message, no stack trace; a throwable without a message
                // prints nothing.
                throwable.message?.let { Log.e(truncateTAG(tag), it) }
            }
        }
    }

    //  Prints a message at VERBOSE level
    internal fun v(
        tag: String,
        msg: String?,
    ) {
        if (levelIsAtLeast(Log.VERBOSE)) {
            if (requireInstance().timberEnabled) {
                Timber.tag(tag).v(msg)
            } else if (requireInstance().logcatEnabled) {
                if (msg != null) {
                    Log.v(truncateTAG(tag), msg)
                }
            }
        }
    }

    //  Prints a message at WARN level
    internal fun w(
        tag: String,
        msg: String?,
    ) {
        if (levelIsAtLeast(Log.WARN)) {
            if (requireInstance().timberEnabled) {
                Timber.tag(tag).w(msg)
            } else if (requireInstance().logcatEnabled) {
                if (msg != null) {
                    Log.w(truncateTAG(tag), msg)
                }
            }
        }
    }
}
