package io.bridelix.mobile.cryptoapi.model.data.btc

/** Each input is the earlier output that it spends. fee is in satoshis. */
data class BtcTransaction(
    val hash: String,
    val blockHash: String,
    val fee: Long,
    val inputs: List<BtcOutput>,
    val outputs: List<BtcOutput>
)
