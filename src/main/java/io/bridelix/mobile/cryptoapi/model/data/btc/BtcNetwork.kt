/*
 * The network name, with the height and hash of its newest block.
 */
package io.bridelix.mobile.cryptoapi.model.data.btc

data class BtcNetwork(val name: String, val height: Int, val bestBlockHash: String)
