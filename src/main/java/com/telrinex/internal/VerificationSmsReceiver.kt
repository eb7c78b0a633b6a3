/*
 * Handles SMS Retriever broadcasts. On success it extracts the verification code from the message
 * text and passes it to the listener, and on timeout it notifies the listener. Both listener calls
 * are suspend calls wrapped in runBlocking, so onReceive blocks the broadcast thread until they
 * return.
 */
package com.telrinex.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.telrinex.sdk.internal.TelrinexLogger
import kotlinx.coroutines.runBlocking

internal class VerificationSmsReceiver(private val listener: VerificationSmsListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            if (extras != null) {
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status
                // Any status other than SUCCESS or TIMEOUT falls through without calling the
                // listener.
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val message: String = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                        // The 9 is the length of "code is: ", so the code is the text between that
                        // prefix and ". This code". A text without both holds no code and is ignored.
                        val start = message.indexOf("code is: ")
                        val end = message.indexOf(". This code")
                        if (start == -1 || end < start + 9) return
                        // For example, "Your code is: 4821. This code expires" yields "4821".
                        val otp = message.substring(start + 9, end)
                        TelrinexLogger.getInstance().d(
                            "VerificationSMSBroadcastReceiver",
                            "Verification code received"
                        )
                        runBlocking { listener.onCodeReceived(otp) }
                    }

                    CommonStatusCodes.TIMEOUT -> {
                        runBlocking { listener.onTimeout() }
                    }
                }
            }
        }
    }
}
