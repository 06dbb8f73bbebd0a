package io.bridelix.mobile.cryptoapi.model.data.push

/** The addresses the token is subscribed to after the call. */
data class NotificationResponse(val addresses: List<String>)
