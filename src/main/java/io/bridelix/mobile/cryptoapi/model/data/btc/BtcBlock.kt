package io.bridelix.mobile.cryptoapi.model.data.btc

/** previousBlockHash is null for the first block. */
data class BtcBlock(val hash: String, val height: Int, val previousBlockHash: String?, val time: Long)
