package io.bridelix.mobile.cryptoapi.model.data.btc

/** A serialized transaction, in hex. */
data class BtcRawTransaction(val hex: String)
