package io.bridelix.mobile.cryptoapi.model.data.btc

/** value is in satoshis. */
data class BtcOutput(
    val transactionHash: String,
    val index: Int,
    val address: String,
    val value: Long,
    val status: BtcOutputStatus
)
