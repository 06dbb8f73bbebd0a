/*
 * Stand-in for the remote Bitcoin Cash API server, which can't be had here. It is a MockWebServer
 * Dispatcher that computes every answer from a small in-memory chain, read from a JSON chain file
 * such as stubs/chain.json, and from the request. Only the tests and the example use it.
 */
package io.bridelix.mobile.cryptoapi.stubs

import io.bridelix.mobile.cryptoapi.model.common.ApiResult
import io.bridelix.mobile.cryptoapi.model.common.Error
import io.bridelix.mobile.cryptoapi.model.common.ErrorResponse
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
import io.bridelix.mobile.cryptoapi.support.gson

import java.io.File

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import okio.ByteString.Companion.toByteString

class BchServerStandIn(chainFile: File) : Dispatcher() {

    // The chain file: a block's height is its place in the list; an input names the earlier
    // output that it spends.
    private class Chain(val name: String, val blocks: List<ChainBlock>)
    private class ChainBlock(val hash: String, val time: Long, val transactions: List<ChainTransaction>)
    private class ChainTransaction(
        val hash: String,
        val fee: Long,
        val inputs: List<ChainInput>,
        val outputs: List<ChainOutput>
    )
    private class ChainInput(val transactionHash: String, val index: Int)
    private class ChainOutput(val address: String, val value: Long)

    private val chain = gson.fromJson(chainFile.readText(), Chain::class.java)

    private val blocks = chain.blocks.mapIndexed { height, block ->
        BtcBlock(block.hash, height, chain.blocks.getOrNull(height - 1)?.hash, block.time)
    }

    private val outputs = chain.blocks.flatMap { it.transactions }.let { all ->
        val spent = all.flatMap { it.inputs }.map { it.transactionHash to it.index }.toSet()
        all.flatMap { transaction ->
            transaction.outputs.mapIndexed { index, output ->
                val status = if (transaction.hash to index in spent) BtcOutputStatus.SPENT else BtcOutputStatus.UNSPENT
                BtcOutput(transaction.hash, index, output.address, output.value, status)
            }
        }
    }

    private val transactions = chain.blocks.flatMap { block ->
        block.transactions.map { transaction ->
            val inputs = transaction.inputs.map { input ->
                outputs.first { it.transactionHash == input.transactionHash && it.index == input.index }
            }
            BtcTransaction(transaction.hash, block.hash, transaction.fee, inputs, outputs.filter { it.transactionHash == transaction.hash })
        }
    }

    /** For each push token: each address it is subscribed to, with the types. */
    private val subscriptions = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        MockResponse().setBody(gson.toJson(answer(request.method!!, request.requestUrl!!, request.body.readUtf8())))
    } catch (e: NoSuchElementException) {
        error(404, e.message!!)
    } catch (e: IllegalArgumentException) {
        error(400, e.message!!)
    }

    private fun answer(method: String, url: HttpUrl, body: String): Any {
        val path = url.pathSegments
        fun route(routeMethod: String, pattern: String) = method == routeMethod &&
            pattern.split("/").let { parts -> parts.size == path.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] } }
        fun <T> page(items: List<T>) = items.drop(number(url, "skip")).take(number(url, "limit"))

        return when {
            route("GET", "coins/bch/network") -> blocks.last().let { BtcNetwork(chain.name, it.height, it.hash) }
            route("GET", "coins/bch/blocks/*") -> block(path[3])
            route("GET", "coins/bch/blocks") -> BtcBlocks(blocks.size, page(blocks))
            route("GET", "coins/bch/transactions/*") ->
                transactions.find { it.hash == path[3] } ?: throw NoSuchElementException("Unknown transaction ${path[3]}")
            route("GET", "coins/bch/transactions") -> {
                val blockHash = url.queryParameter("block_height_or_hash")?.let { block(it).hash }
                val from = url.queryParameter("from")
                val to = url.queryParameter("to")
                val found = transactions.filter { transaction ->
                    (blockHash == null || transaction.blockHash == blockHash) &&
                        (from == null || transaction.inputs.any { it.address == from }) &&
                        (to == null || transaction.outputs.any { it.address == to })
                }
                BtcTransactions(found.size, page(found))
            }
            route("GET", "coins/bch/addresses/*/transactions") -> {
                val addresses = path[3].split(",")
                val found = transactions.filter { transaction -> (transaction.inputs + transaction.outputs).any { it.address in addresses } }
                BtcTransactions(found.size, page(found))
            }
            route("GET", "coins/bch/addresses/*/outputs") -> {
                val status = BtcOutputStatus.valueOf(requireNotNull(url.queryParameter("status")) { "status is missing" })
                val addresses = path[3].split(",")
                outputs.filter { it.address in addresses && it.status == status }
            }
            route("GET", "coins/bch/addresses/*") -> path[3].split(",").map { address ->
                AddressWithBalance(address, outputs.filter { it.address == address && it.status == BtcOutputStatus.UNSPENT }.sumOf { it.value })
            }
            route("GET", "coins/bch/estimate-fee") -> (transactions.sumOf { it.fee } / transactions.size).toString()
            route("POST", "coins/bch/transactions/raw/send") -> ApiResult(hash(rawBytes(body)))
            route("POST", "coins/bch/transactions/raw/decode") -> {
                val bytes = rawBytes(body)
                require(bytes.size >= 8) { "A transaction has at least 8 bytes" }
                val buffer = Buffer().write(bytes)
                val version = buffer.readIntLe()
                buffer.skip(buffer.size - 4)
                // A real decoder would parse the inputs and outputs. This one reads only the first
                // four bytes as the little-endian version and the last four as the unsigned lock
                // time. For example, 8 bytes 01000000 00000000 give version 1 and lock time 0.
                BtcDecodedRawTransaction(hash(bytes), bytes.size, version, buffer.readIntLe().toLong() and 0xffffffffL)
            }
            route("POST", "coins/bch/push-notifications/addresses/*") -> {
                val token = gson.fromJson(body, FirebaseToken::class.java)
                val subscribed = subscriptions.getOrPut(token.token) { linkedMapOf() }
                path[4].split(",").forEach { subscribed.getOrPut(it) { mutableSetOf() }.addAll(token.types) }
                NotificationResponse(subscribed.keys.toList())
            }
            route("DELETE", "coins/bch/push-notifications/addresses/*") -> {
                val token = requireNotNull(url.queryParameter("firebase_token")) { "firebase_token is missing" }
                val subscribed = subscriptions.getOrPut(token) { linkedMapOf() }
                val types = url.queryParameter("types")?.split(",").orEmpty()
                path[4].split(",").forEach { address ->
                    val kept = subscribed[address] ?: return@forEach
                    kept.removeAll(types)
                    if (kept.isEmpty()) subscribed.remove(address)
                }
                NotificationResponse(subscribed.keys.toList())
            }
            else -> throw NoSuchElementException("No such call: $method ${url.encodedPath}")
        }
    }

    private fun block(heightOrHash: String) =
        blocks.find { it.hash == heightOrHash || it.height.toString() == heightOrHash }
            ?: throw NoSuchElementException("Unknown block $heightOrHash")

    private fun number(url: HttpUrl, name: String) = requireNotNull(url.queryParameter(name)) { "$name is missing" }.toInt()

    /** Throws IllegalArgumentException for hex that does not parse. */
    private fun rawBytes(body: String) = gson.fromJson(body, BtcRawTransaction::class.java).hex.decodeHex()

    /** Double SHA-256, byte-reversed, in hex. */
    private fun hash(bytes: ByteString) = bytes.sha256().sha256().toByteArray().reversedArray().toByteString().hex()

    private fun error(code: Int, message: String) =
        MockResponse().setResponseCode(code).setBody(gson.toJson(ErrorResponse(listOf(Error(message)), code)))
}
