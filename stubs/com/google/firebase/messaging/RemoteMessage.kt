// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data payload and sender.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val from: String?)
