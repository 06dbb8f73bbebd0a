package io.bridelix.mobile.cryptoapi.model.data.push

/** The push token and the notification types it subscribes to. */
data class FirebaseToken(val token: String, val types: List<String>)
