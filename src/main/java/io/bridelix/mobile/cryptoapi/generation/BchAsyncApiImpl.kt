/*
 * Turns each Bitcoin Cash endpoint into a suspending call. Each call builds a relative path, a
 * list of path, query and body parameters, and an HTTP method name, then hands them with an OkHttp
 * Callback to the injected CryptoApi client. Every method stays suspended in suspendCoroutine
 * until the callback runs, and each callback branch resumes it once: with the decoded model on a
 * 2xx response, or with an ApiException otherwise. Errors come in three forms: transport
 * IOExceptions, statuses starting with "50" built from the status line, and other unsuccessful
 * statuses whose JSON body is decoded as ErrorResponse. The injected client is the only state, so
 * the methods share nothing else.
 */
package io.bridelix.mobile.cryptoapi.generation

import io.bridelix.mobile.cryptoapi.core.CryptoApi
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
import io.bridelix.mobile.cryptoapi.model.exception.ApiException
import io.bridelix.mobile.cryptoapi.model.generation.QueryParameter
import io.bridelix.mobile.cryptoapi.model.generation.QueryType
import io.bridelix.mobile.cryptoapi.model.generation.RequestParameter
import io.bridelix.mobile.cryptoapi.support.fromJson

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Api implementation for services which builds query parameters and request types.
 */
internal class BchAsyncApiImpl(private val apiClient: CryptoApi) : BchAsyncApi {

    /**
     * Reads the network summary and needs no parameters. The body is the template every other
     * method repeats: create the Callback, describe the request, pass both to callApi, then wait
     * until OkHttp calls onFailure or onResponse. While suspended, suspendCoroutine does not react
     * to coroutine cancellation, so a cancelled caller is only released when one of the callback
     * methods runs.
     */
    override suspend fun getNetwork(): BtcNetwork {
        // Each branch of the callback below ends in exactly one resume or resumeWithException. A
        // second resume on the same continuation throws IllegalStateException, so any new branch
        // must end the same way and never resume after another branch has already done so.
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                // Runs when no usable HTTP response exists, for example on a refused connection or
                // a timeout. The IOException becomes the cause of the ApiException the caller
                // receives, so callers only ever catch ApiException.
                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    // OkHttp's isSuccessful is true only for codes 200 through 299. A redirect or
                    // error code goes to the else branch even when the response carries a body.
                    if (response.isSuccessful) {
                        try {
                            // string() reads the whole body into memory and closes it, which also
                            // releases the connection. The !! turns a missing body into a
                            // NullPointerException, which the catch below wraps like any decoding
                            // error.
                            val json = response.body!!.string()
                            // The type argument picks the model the JSON is decoded into. Any
                            // exception fromJson throws on a body of another shape is caught
                            // below, so the caller gets an ApiException and never a partly filled
                            // BtcNetwork.
                            val result = fromJson<BtcNetwork>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            // The test compares text, not a numeric range. 500 and 503 start with
                            // "50" and take this branch, while 511 or 520 do not and go to the
                            // else branch, where their body is read as JSON.
                            response.code.toString().startsWith("50") -> {
                                // For these codes the body is never read. The error holds the HTTP
                                // reason phrase and the numeric code, so a 503 whose status line
                                // says "Service Unavailable" gives one Error with that text and
                                // code 503.
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                // Closing matters here because the body is left unread. An OkHttp
                                // response that is neither consumed nor closed keeps its
                                // connection out of the pool.
                                response.close()
                                // The exception is built from the local ErrorResponse, so the
                                // caller sees the same shape as for a decoded error body, even
                                // though nothing came from the server's JSON.
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                // Every other unsuccessful code, 4xx included, is read as an
                                // ErrorResponse encoded as JSON in the response body. A body that
                                // does not decode reaches the caller as ApiException with its cause.
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // The path has no braces, so the request needs no PATH parameter to fill it.
            val path = "coins/bch/network"

            // HTTP methods are passed as strings here. This class spells them Get, Post and
            // Delete, so a new endpoint should use the same spelling.
            val type = "Get"

            // no query parameters: the client's default is used
            apiClient.callApi(path, callback, type = type)
        }
    }

    /**
     * Fetches one block. A height and a hash both arrive as a String, so a height such as 700000
     * is passed as the text "700000", wrapped in the same RequestParameter a hash would use.
     */
    override suspend fun getBlock(blockHeightOrHash: String): BtcBlock {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // Only the type argument differs from getNetwork's callback. The
                            // status checks and error wrapping are identical, so a change to error
                            // handling has to be repeated in every method.
                            val result = fromJson<BtcBlock>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            // As in every method, a 502 or 504 takes this branch, but a 599 is
                            // parsed from its body because its text starts with "59".
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // The placeholder text block_height_or_hash is the same string as the name of the PATH
            // parameter added below, which is what ties the argument to this spot in the path.
            val path = "coins/bch/blocks/{block_height_or_hash}"

            // Parameters are kept in insertion order. The whole list, the path and the method name
            // go to callApi in a single call.
            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // let only binds the value to param. The argument is non-null, so the block always
            // runs and adds exactly one parameter.
            blockHeightOrHash.let { param ->
                val parameter = QueryParameter("block_height_or_hash", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            // A plain read, so Get, matching getNetwork.
            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Fetches a page of blocks. skip and limit are not checked here, so 0 or a negative number is
     * sent exactly as given and any range rule is left to the server.
     */
    override suspend fun getBlocks(skip: Int, limit: Int): BtcBlocks {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // The success body is decoded as the BtcBlocks container, not as a
                            // bare list. A JSON array body would therefore fail decoding and
                            // surface as ApiException.
                            val result = fromJson<BtcBlocks>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            val path = "coins/bch/blocks"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // Int values go through the same RequestParameter wrapper as strings. QUERY places
            // them in the query string rather than in the path.
            skip.let { param ->
                val parameter = QueryParameter("skip", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // limit is added after skip, so the list holds two QUERY entries in that order.
            limit.let { param ->
                val parameter = QueryParameter("limit", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Fetches one transaction by its hash, which fills the {hash} placeholder.
     */
    override suspend fun getTransaction(transactionHash: String): BtcTransaction {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            val result = fromJson<BtcTransaction>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // The braces name hash, the same string as the PATH parameter name below.
            val path = "coins/bch/transactions/{hash}"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // The hash is wrapped as given. An empty string still adds a PATH parameter, so the
            // placeholder is filled with empty text rather than left out.
            transactionHash.let { param ->
                val parameter = QueryParameter("hash", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Lists transactions with five filters, all non-null and all always added. No filter can be
     * left out, and an empty from or to still adds a query parameter with empty text.
     */
    override suspend fun getTransactions(
        blockHeightOrHash: String,
        from: String,
        to: String,
        skip: Int,
        limit: Int
    ): BtcTransactions {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // This overload and the one by addresses both decode into
                            // BtcTransactions, so both callers receive the same container shape.
                            val result = fromJson<BtcTransactions>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            val path = "coins/bch/transactions"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // Unlike getBlock, block_height_or_hash here is a QUERY parameter, because this path
            // has no placeholder to fill.
            blockHeightOrHash.let { param ->
                val parameter = QueryParameter("block_height_or_hash", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // from and to are plain strings. Their format, and whether from comes before to, are
            // not checked here.
            from.let { param ->
                val parameter = QueryParameter("from", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            to.let { param ->
                val parameter = QueryParameter("to", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // skip and limit are added last, giving five QUERY entries in declaration order.
            skip.let { param ->
                val parameter = QueryParameter("skip", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            limit.let { param ->
                val parameter = QueryParameter("limit", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // Every parameter here goes in the query string, so the request stays a Get with no
            // body.
            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Lists transactions for a set of addresses. The list fills the path, and skip and limit go in
     * the query. An empty list still adds a PATH parameter, because let always runs.
     */
    override suspend fun getTransactions(
        addresses: List<String>,
        skip: Int,
        limit: Int
    ): BtcTransactions {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            val result = fromJson<BtcTransactions>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // The whole addresses list fills one {addresses} placeholder. Joining several
            // addresses into one path segment is left to RequestParameter and callApi, so this
            // method does not separate them.
            val path = "coins/bch/addresses/{addresses}/transactions"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // The list is wrapped without copying or checking. Duplicate or empty entries reach
            // RequestParameter unchanged.
            addresses.let { param ->
                val parameter = QueryParameter("addresses", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            skip.let { param ->
                val parameter = QueryParameter("skip", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            limit.let { param ->
                val parameter = QueryParameter("limit", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Fetches outputs of the given addresses filtered by status. The success body is decoded as a
     * List of BtcOutput, so the server must answer with a JSON array.
     */
    override suspend fun getOutputs(status: BtcOutputStatus, addresses: List<String>): List<BtcOutput> {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // The full generic type List<BtcOutput> is passed to fromJson so that
                            // elements are decoded as BtcOutput. If fromJson throws on a JSON
                            // object instead of an array, the catch below wraps it like any
                            // decoding error.
                            val result = fromJson<List<BtcOutput>>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            val path = "coins/bch/addresses/{addresses}/outputs"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // status is a BtcOutputStatus value wrapped directly. Turning it into query text
            // happens inside RequestParameter or callApi, not here.
            status.let { param ->
                val parameter = QueryParameter("status", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // Here the PATH parameter is added after the QUERY one, unlike the
            // transactions-by-address overload. Each entry carries its own name and QueryType
            // either way.
            addresses.let { param ->
                val parameter = QueryParameter("addresses", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Fetches the balances of several addresses in one request. The path reuses the addresses
     * placeholder with no suffix, and the reply is decoded as a list.
     */
    override suspend fun getAddressesWithBalances(addresses: List<String>): List<AddressWithBalance> {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // The decoded list is returned as is. Nothing here pairs its entries
                            // with the requested addresses or checks the counts, so callers must
                            // rely on the data inside each AddressWithBalance.
                            val result = fromJson<List<AddressWithBalance>>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // Same {addresses} placeholder as the transactions and outputs paths, without the
            // trailing segment.
            val path = "coins/bch/addresses/{addresses}"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            addresses.let { param ->
                val parameter = QueryParameter("addresses", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            val type = "Get"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Fetches a fee estimate returned as a String. The value is not converted to a number here, so
     * parsing it is left to the caller.
     */
    override suspend fun estimateFee(): String {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // The body goes through fromJson, not straight into resume, so the
                            // result is the decoded String value rather than the raw JSON text of
                            // the body.
                            val result = fromJson<String>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // No parameters, matching getNetwork, so the request is only the path and Get.
            val path = "coins/bch/estimate-fee"

            val type = "Get"

            // no query parameters: the client's default is used
            apiClient.callApi(path, callback, type = type)
        }
    }

    /**
     * Submits a raw transaction as the request body of a Post. The success body is decoded into
     * the ApiResult wrapper, so the String result arrives inside that wrapper rather than alone.
     */
    override suspend fun sendRawTransaction(body: BtcRawTransaction): ApiResult<String> {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // The nested generic type lets fromJson decode both the wrapper and
                            // its String payload in one step. Any exception it throws on a
                            // mismatch ends in the catch below.
                            val result = fromJson<ApiResult<String>>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            val path = "coins/bch/transactions/raw/send"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // The BtcRawTransaction is passed whole as the single BODY parameter named body. How
            // it is serialized into the request is left to RequestParameter and callApi.
            body.let { param ->
                val parameter = QueryParameter("body", RequestParameter(param), QueryType.BODY)
                queryParams.add(parameter)
            }

            // Post is the first method in this class to send a body. The earlier Get calls only
            // use the path and query.
            val type = "Post"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Sends a raw transaction for decoding and returns the decoded structure, using the same body
     * and method as sendRawTransaction. Only the path and the result type differ.
     */
    override suspend fun decodeRawTransaction(body: BtcRawTransaction): BtcDecodedRawTransaction {
        return suspendCoroutine { continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // The result is the full BtcDecodedRawTransaction. Its callback keeps
                            // the same three failure paths as the other methods, only indented
                            // differently.
                            val result = fromJson<BtcDecodedRawTransaction>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                            when {
                                response.code.toString().startsWith("50") -> {
                                    val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                    response.close()
                                    val exception = ApiException.create(error)
                                    continuation.resumeWithException(exception)
                                }
                                else -> {
                                    try {
                                        val json = response.body!!.string()
                                        val result = fromJson<ErrorResponse>(json)
                                        val exception = ApiException.create(result)
                                        continuation.resumeWithException(exception)
                                    } catch (e: Exception) {
                                        val exception = ApiException.create(e)
                                        continuation.resumeWithException(exception)
                                    }
                                }
                            }
                    }
                }
            }
            // The path differs from the send path only in its last segment, decode instead of
            // send.
            val path = "coins/bch/transactions/raw/decode"
            // Building the list with its only element in place has the same effect as the let
            // blocks elsewhere: one BODY parameter named body.
            val queryParams: MutableList<QueryParameter> = mutableListOf(
                QueryParameter("body", RequestParameter(body), QueryType.BODY)
            )
            val type = "Post"
            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Registers a push token for notifications on the given addresses. It is the only method that
     * combines a PATH parameter and a BODY parameter in one request.
     */
    override suspend fun subscribeNotifications(
        addresses: List<String>,
        body: FirebaseToken
    ): NotificationResponse {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // Subscribe and unsubscribe both decode into NotificationResponse, so
                            // callers handle one result type for both operations.
                            val result = fromJson<NotificationResponse>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            // The same path string as unsubscribeNotifications. Only the method, Post here and
            // Delete there, tells the two requests apart.
            val path = "coins/bch/push-notifications/addresses/{addresses}"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // The addresses fill the placeholder, while the token travels separately in the body.
            addresses.let { param ->
                val parameter = QueryParameter("addresses", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            // FirebaseToken is sent whole as the BODY parameter. Nothing about it is checked here.
            body.let { param ->
                val parameter = QueryParameter("body", RequestParameter(param), QueryType.BODY)
                queryParams.add(parameter)
            }

            val type = "Post"

            apiClient.callApi(path, callback, queryParams, type)
        }
    }

    /**
     * Removes notification subscriptions. Unlike subscribeNotifications, the token and the types
     * list travel as query parameters, so this Delete request carries no body.
     */
    override suspend fun unsubscribeNotifications(
        addresses: List<String>,
        token: String,
        types: List<String>
    ): NotificationResponse {
        return suspendCoroutine{ continuation ->
            val callback = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val exception = ApiException.create(e)
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body!!.string()
                            // On success the server's NotificationResponse is returned unchanged.
                            // Whether anything was actually removed has to be read from that
                            // object.
                            val result = fromJson<NotificationResponse>(json)
                            continuation.resume(result)
                        } catch (e: Exception) {
                            val exception = ApiException.create(e)
                            continuation.resumeWithException(exception)
                        }
                    } else {
                        when {
                            response.code.toString().startsWith("50") -> {
                                val error = ErrorResponse(listOf(Error(response.message)), response.code)
                                response.close()
                                val exception = ApiException.create(error)
                                continuation.resumeWithException(exception)
                            }
                            else -> {
                                try {
                                    val json = response.body!!.string()
                                    val result = fromJson<ErrorResponse>(json)
                                    val exception = ApiException.create(result)
                                    continuation.resumeWithException(exception)
                                } catch (e: Exception) {
                                    val exception = ApiException.create(e)
                                    continuation.resumeWithException(exception)
                                }
                            }
                        }
                    }
                }
            }
            val path = "coins/bch/push-notifications/addresses/{addresses}"

            val queryParams: MutableList<QueryParameter> = mutableListOf()

            // The addresses list fills the same placeholder used for subscribing.
            addresses.let { param ->
                val parameter = QueryParameter("addresses", RequestParameter(param), QueryType.PATH)
                queryParams.add(parameter)
            }

            // The Kotlin argument is token, but the parameter name given here is firebase_token,
            // and that string, not the argument name, is what callApi receives.
            token.let { param ->
                val parameter = QueryParameter("firebase_token", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // The whole types list becomes one QUERY parameter. An empty list still adds the
            // entry, and how it is written into the query string is left to RequestParameter and
            // callApi.
            types.let { param ->
                val parameter = QueryParameter("types", RequestParameter(param), QueryType.QUERY)
                queryParams.add(parameter)
            }

            // Delete is used only here, for removing subscriptions.
            val type = "Delete"

            // All three parameters, one PATH and two QUERY, go to callApi together with the Delete
            // method and the callback that resumes this coroutine.
            apiClient.callApi(path, callback, queryParams, type)
        }
    }
}
