package io.bridelix.mobile.cryptoapi.model.data.btc

/** balance is the sum of the unspent outputs, in satoshis. */
data class AddressWithBalance(val address: String, val balance: Long)
