/*
 * One page of transactions; total counts every match, not just this page.
 */
package io.bridelix.mobile.cryptoapi.model.data.btc

data class BtcTransactions(val total: Int, val transactions: List<BtcTransaction>)
