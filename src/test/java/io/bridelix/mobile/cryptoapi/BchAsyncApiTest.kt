/*
 * Runs each BchAsyncApi call against a MockWebServer whose dispatcher, BchServerStandIn, answers
 * from stubs/chain.json, so every expected value follows from that chain. JUnit creates a new test
 * instance for each test method, so each test gets its own server and API, and stop shuts that
 * server down afterwards. The last three tests use other servers to check how failures surface as
 * ApiException. A connection that cannot be made keeps its IOException as the cause. Error replies
 * carry an ErrorResponse, while undecodable replies leave it null.
 */
package io.bridelix.mobile.cryptoapi

import io.bridelix.mobile.cryptoapi.core.CryptoApi
import io.bridelix.mobile.cryptoapi.model.common.ApiResult
import io.bridelix.mobile.cryptoapi.model.common.Error
import io.bridelix.mobile.cryptoapi.model.common.ErrorResponse
import io.bridelix.mobile.cryptoapi.model.data.btc.AddressWithBalance
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcBlock
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcDecodedRawTransaction
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcNetwork
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcOutput
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcOutputStatus.SPENT
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcOutputStatus.UNSPENT
import io.bridelix.mobile.cryptoapi.model.data.btc.BtcRawTransaction
import io.bridelix.mobile.cryptoapi.model.data.push.FirebaseToken
import io.bridelix.mobile.cryptoapi.model.data.push.NotificationResponse
import io.bridelix.mobile.cryptoapi.model.exception.ApiException
import io.bridelix.mobile.cryptoapi.stubs.BchServerStandIn

import java.io.File
import java.io.IOException

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows

// From stubs/chain.json.
private const val BLOCK0 = "3da2892d37823d9298e1d5011d7dcfaaf2d9d9a6d465e99be33af5be1d87c12b"
private const val BLOCK1 = "9a59c5f8229aab55e9f855173ef94485aab8497eea0588f365c871d6d0561722"
private const val BLOCK2 = "6d0b07ee773591f2a1b492d3ca65afdefc90e1cadfcc542a74048bb0ae7daa27"
private const val COINBASE0 = "8d1cb14c77a72aa44f88693be4ad7155c020f2bf0bd8232fc55e4452099225dc"
private const val COINBASE1 = "28d08dd202393b9b56930fea8a62be947636740fb717d55b69a95a7d1a78c830"
private const val COINBASE2 = "cca0420b7d8f581ce3fae02a0981d4d17e60a13ff736a36bef22d84424155a48"
private const val PAY1 = "8734ca0c7e7feeecdabdac44a18b2d516d141ae8613c241020d842f1e25fdd62"
private const val PAY2 = "f8c7d84c263885442cd3f66dc39c34f91918a9c8bfc5f3282c132b31a48a8986"
private const val ALICE = "bitcoincash:qalice"
private const val BOB = "bitcoincash:qbob"
private const val CAROL = "bitcoincash:qcarol"

// Version 2, no inputs, no outputs, lock time 1000; its hash worked out with Python's hashlib.
private const val RAW = "0200000000000000e8030000"
/**
 * Both the send test and the decode test expect this hash for RAW, so a change to RAW needs a new
 * hash here.
 */
private const val RAW_HASH = "3463403c563c919fb9d581956df13586a8b7a2b4580382f9d27ef3bf0f974ea9"

// A reply that no branch resumes would leave a call suspended: the timeout turns that into a failure.
@Timeout(10)
class BchAsyncApiTest {

    /**
     * A fresh server per test instance keeps subscriptions from one test out of the next.
     */
    private val server = MockWebServer().apply { dispatcher = BchServerStandIn(File("stubs/chain.json")) }
    /**
     * server.url starts the server on a free port if it is not already running, so no start call
     * is needed.
     */
    private val bch = CryptoApi(server.url("/").toString()).bch

    @AfterEach
    fun stop() = server.shutdown()

    @Test
    fun getNetwork() = runBlocking<Unit> {
        // Height 2 with BLOCK2 as the best hash means the chain holds three blocks, at heights 0
        // to 2.
        assertEquals(BtcNetwork("regtest", 2, BLOCK2), bch.getNetwork())
    }

    @Test
    fun getBlock() = runBlocking<Unit> {
        // Block 1 names BLOCK0 as its previous block.
        assertEquals(BtcBlock(BLOCK1, 1, BLOCK0, 1700000600), bch.getBlock("1"))
    }

    @Test
    fun getBlocks() = runBlocking<Unit> {
        // Skip 1 and limit 1 return only the second block, and total stays 3 for the whole chain.
        val page = bch.getBlocks(1, 1)
        assertEquals(3, page.total)
        assertEquals(listOf(BLOCK1), page.blocks.map { it.hash })
    }

    @Test
    fun getTransaction() = runBlocking<Unit> {
        val transaction = bch.getTransaction(PAY1)
        assertEquals(BLOCK1, transaction.blockHash)
        assertEquals(1000, transaction.fee)
        assertEquals(listOf(BtcOutput(COINBASE0, 0, ALICE, 5000000000, SPENT)), transaction.inputs)
        // The outputs add up to 4999999000, which is the 5000000000 input less the 1000 fee.
        assertEquals(
            listOf(BtcOutput(PAY1, 0, BOB, 1000000000, SPENT), BtcOutput(PAY1, 1, ALICE, 3999999000, UNSPENT)),
            transaction.outputs
        )
    }

    @Test
    fun getTransactionsOfBlockLeavesOutEmptyFilter() = runBlocking<Unit> {
        // from is empty and therefore not sent, so only the block and the to filters apply: PAY2
        // in block 2 is the one that pays BOB.
        val page = bch.getTransactions("2", "", BOB, 0, 10)
        assertEquals(1, page.total)
        assertEquals(listOf(PAY2), page.transactions.map { it.hash })
    }

    @Test
    fun getTransactionsOfAddresses() = runBlocking<Unit> {
        // Four transactions touch ALICE or CAROL. Skip 1 drops the first, which leaves three, and
        // total still counts all four.
        val page = bch.getTransactions(listOf(ALICE, CAROL), 1, 10)
        assertEquals(4, page.total)
        assertEquals(listOf(PAY1, COINBASE2, PAY2), page.transactions.map { it.hash })
    }

    @Test
    fun getOutputs() = runBlocking<Unit> {
        // PAY1's output to BOB is spent, so only his COINBASE1 output and output 1 of PAY2 are
        // listed.
        assertEquals(
            listOf(BtcOutput(COINBASE1, 0, BOB, 5000000000, UNSPENT), BtcOutput(PAY2, 1, BOB, 599998000, UNSPENT)),
            bch.getOutputs(UNSPENT, listOf(BOB))
        )
    }

    @Test
    fun getAddressesWithBalances() = runBlocking<Unit> {
        // A balance sums the unspent outputs: ALICE keeps 3999999000 from PAY1, and BOB has
        // 5000000000 + 599998000 = 5599998000.
        assertEquals(
            listOf(AddressWithBalance(ALICE, 3999999000), AddressWithBalance(BOB, 5599998000)),
            bch.getAddressesWithBalances(listOf(ALICE, BOB))
        )
    }

    @Test
    fun estimateFee() = runBlocking<Unit> {
        // The fee comes back as a string: the whole-number mean of the fees of all the chain's
        // transactions.
        assertEquals("600", bch.estimateFee())
    }

    @Test
    fun sendRawTransaction() = runBlocking<Unit> {
        assertEquals(ApiResult(RAW_HASH), bch.sendRawTransaction(BtcRawTransaction(RAW)))
    }

    @Test
    fun decodeRawTransaction() = runBlocking<Unit> {
        // 12 is RAW's length in bytes, 24 hex digits. Version and lock time are read little-endian
        // from the first and the last four bytes.
        assertEquals(BtcDecodedRawTransaction(RAW_HASH, 12, 2, 1000), bch.decodeRawTransaction(BtcRawTransaction(RAW)))
    }

    @Test
    fun subscribeNotifications() = runBlocking<Unit> {
        val response = bch.subscribeNotifications(listOf(ALICE, BOB), FirebaseToken("token", listOf("incoming")))
        // The answer lists every address the token now follows, in the order they were subscribed.
        assertEquals(NotificationResponse(listOf(ALICE, BOB)), response)
    }

    @Test
    fun unsubscribeNotifications() = runBlocking<Unit> {
        bch.subscribeNotifications(listOf(ALICE, BOB), FirebaseToken("token", listOf("incoming", "outgoing")))
        val response = bch.unsubscribeNotifications(listOf(ALICE), "token", listOf("incoming", "outgoing"))
        // Removing both types empties ALICE's set, so only BOB is still subscribed.
        assertEquals(NotificationResponse(listOf(BOB)), response)
    }

    @Test
    fun errorBodyOfServerReachesCaller() = runBlocking<Unit> {
        // Height 9 is past the end of the chain. The server's 404 error body is decoded into
        // errorResponse.
        val exception = assertThrows<ApiException> { bch.getBlock("9") }
        assertEquals(ErrorResponse(listOf(Error("Unknown block 9")), 404), exception.errorResponse)
    }

    @Test
    fun refusedConnectionEndsInApiException() = runBlocking<Unit> {
        val closed = MockWebServer()
        val url = closed.url("/").toString()
        // The server is shut down before use, so connecting to its URL fails and the IOException
        // is kept as the cause.
        closed.shutdown()
        val exception = assertThrows<ApiException> { CryptoApi(url).bch.getNetwork() }
        assertInstanceOf(IOException::class.java, exception.cause)
    }

    @Test
    fun failedRepliesEndInApiException() = runBlocking<Unit> {
        val plain = MockWebServer()
        val body = """{"errors":[{"message":"Not extended"}],"code":510}"""
        // The four replies are served in queue order, one to each call below: a bare 503, a 510
        // with a JSON error body, a 200 whose body is not a network, and a 404 with HTML.
        plain.enqueue(MockResponse().setStatus("HTTP/1.1 503 Busy"))
        plain.enqueue(MockResponse().setResponseCode(510).setBody(body))
        plain.enqueue(MockResponse().setBody("[]"))
        plain.enqueue(MockResponse().setResponseCode(404).setBody("<html>Not Found</html>"))
        val api = CryptoApi(plain.url("/").toString()).bch
        try {
            // With no body, the test expects the reason phrase Busy as the message and the status
            // code as the code.
            assertEquals(ErrorResponse(listOf(Error("Busy")), 503), assertThrows<ApiException> { api.estimateFee() }.errorResponse)
            assertEquals(ErrorResponse(listOf(Error("Not extended")), 510), assertThrows<ApiException> { api.estimateFee() }.errorResponse)
            // [] cannot be decoded as a BtcNetwork, so the failure is a decoding failure and
            // carries no errorResponse.
            assertEquals(null, assertThrows<ApiException> { api.getNetwork() }.errorResponse)
            // An HTML body on a 404 does not parse as an ErrorResponse, so none is attached.
            assertEquals(null, assertThrows<ApiException> { api.getBlock("9") }.errorResponse)
        } finally {
            plain.shutdown()
        }
    }
}
