package io.bridelix.mobile.cryptoapi.example

import io.bridelix.mobile.cryptoapi.core.CryptoApi
import io.bridelix.mobile.cryptoapi.stubs.BchServerStandIn

import java.io.File

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer

/**
 * Starts the stand-in BCH server on a free local port with stubs/chain.json, makes a few calls
 * through CryptoApi and prints what comes back.
 */
fun main() = runBlocking {
    val server = MockWebServer()
    server.dispatcher = BchServerStandIn(File("stubs/chain.json"))
    server.start()
    val client = OkHttpClient()
    try {
        val bch = CryptoApi(server.url("/").toString(), client).bch
        val address = "bitcoincash:qalice"
        println("network:      ${bch.getNetwork()}")
        println("block 1:      ${bch.getBlock("1")}")
        println("transactions: ${bch.getTransactions(listOf(address), 0, 10).transactions.map { it.hash }}")
        println("balance:      ${bch.getAddressesWithBalances(listOf(address))}")
    } finally {
        // OkHttp's worker threads would otherwise keep the JVM running for a minute.
        client.dispatcher.executorService.shutdown()
        server.shutdown()
    }
}
