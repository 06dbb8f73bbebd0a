/*
 * Fields read from a raw transaction: its hash, byte size, version and lock time.
 */
package io.bridelix.mobile.cryptoapi.model.data.btc

data class BtcDecodedRawTransaction(val hash: String, val size: Int, val version: Int, val lockTime: Long)
