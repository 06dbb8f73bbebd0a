/*
 * Tells whether a later input has spent an output; getOutputs filters on it.
 */
package io.bridelix.mobile.cryptoapi.model.data.btc

enum class BtcOutputStatus {
    SPENT,
    UNSPENT
}
