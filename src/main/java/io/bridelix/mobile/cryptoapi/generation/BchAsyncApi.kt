/*
 * Declares the suspending Bitcoin Cash calls that CryptoApi exposes as bch. Each call returns the
 * decoded answer or throws ApiException.
 */
package io.bridelix.mobile.cryptoapi.generation

import io.bridelix.mobile.cryptoapi.model.common.ApiResult
import io.bridelix.mobile.cryptoapi.model.data.btc.AddressWithBalance
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcBlock
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcBlocks
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcDecodedRawTransaction
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcNetwork
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcOutput
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcOutputStatus
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcRawTransaction
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcTransaction
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcTransactions
import io.bridelix.mobile.cryptoapi.model.data.push.FirebaseToken
import io.bridelix.mobile.cryptoapi.model.data.push.NotificationResponse

/**
 * Calls of the Bitcoin Cash API. Every call throws ApiException when it fails.
 */
interface BchAsyncApi {

    suspend fun getNetwork(): BtcNetwork

    /**
     * blockHeightOrHash takes either a height, such as "1", or a block hash.
     */
    suspend fun getBlock(blockHeightOrHash: String): BtcBlock

    /**
     * skip and limit select one page of blocks, while total in the answer still counts every
     * block.
     */
    suspend fun getBlocks(skip: Int, limit: Int): BtcBlocks

    suspend fun getTransaction(transactionHash: String): BtcTransaction

    /**
     * The test expects an empty from or to to set no filter, because empty query values are not
     * sent.
     */
    suspend fun getTransactions(
        blockHeightOrHash: String,
        from: String,
        to: String,
        skip: Int,
        limit: Int
    ): BtcTransactions

    suspend fun getTransactions(addresses: List<String>, skip: Int, limit: Int): BtcTransactions

    suspend fun getOutputs(status: BtcOutputStatus, addresses: List<String>): List<BtcOutput>

    suspend fun getAddressesWithBalances(addresses: List<String>): List<AddressWithBalance>

    suspend fun estimateFee(): String

    /**
     * The answer wraps the transaction hash.
     */
    suspend fun sendRawTransaction(body: BtcRawTransaction): ApiResult<String>

    suspend fun decodeRawTransaction(body: BtcRawTransaction): BtcDecodedRawTransaction

    suspend fun subscribeNotifications(addresses: List<String>, body: FirebaseToken): NotificationResponse

    /**
     * The test expects an address whose types are all removed to drop out of the answer's address
     * list.
     */
    suspend fun unsubscribeNotifications(
        addresses: List<String>,
        token: String,
        types: List<String>
    ): NotificationResponse
}
