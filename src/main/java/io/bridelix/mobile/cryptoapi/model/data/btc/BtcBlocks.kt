/*
 * One page of blocks; total counts every block, not just this page.
 */
package io.bridelix.mobile.cryptoapi.model.data.btc

data class BtcBlocks(val total: Int, val blocks: List<BtcBlock>)
