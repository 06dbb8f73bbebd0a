package io.bridelix.mobile.cryptoapi.core

import io.bridelix.mobile.cryptoapi.generation.BchAsyncApi
import io.bridelix.mobile.cryptoapi.generation.BchAsyncApiImpl
import io.bridelix.mobile.cryptoapi.model.generation.QueryParameter
import io.bridelix.mobile.cryptoapi.model.generation.QueryType
import io.bridelix.mobile.cryptoapi.model.generation.RequestParameter
import io.bridelix.mobile.cryptoapi.support.gson

import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Entry point of the library: sends the requests that the API implementations build to the server
 * at baseUrl, for instance "https://host/api/".
 */
class CryptoApi(baseUrl: String, private val client: OkHttpClient = OkHttpClient()) {

    private val baseUrl = baseUrl.toHttpUrl()

    /** The Bitcoin Cash calls. */
    val bch: BchAsyncApi = BchAsyncApiImpl(this)

    /**
     * Fills each {name} in path from the PATH parameter of that name, adds the QUERY parameters
     * whose text is not empty, sends the BODY parameter as JSON, and enqueues the call with type as
     * its HTTP method.
     */
    internal fun callApi(
        path: String,
        callback: Callback,
        queryParams: List<QueryParameter> = emptyList(),
        type: String = "Get"
    ) {
        val url = baseUrl.newBuilder()
        val pathParams = queryParams.filter { it.type == QueryType.PATH }
        path.split("/").forEach { segment ->
            val filled = pathParams.fold(segment) { partial, param -> partial.replace("{${param.name}}", text(param.value)) }
            url.addPathSegment(filled)
        }
        queryParams.filter { it.type == QueryType.QUERY }.forEach { param ->
            val value = text(param.value)
            if (value.isNotEmpty()) url.addQueryParameter(param.name, value)
        }
        val body = queryParams.firstOrNull { it.type == QueryType.BODY }
            ?.let { gson.toJson(it.value.value).toRequestBody("application/json".toMediaType()) }
        val request = Request.Builder().url(url.build()).method(type.uppercase(), body).build()
        client.newCall(request).enqueue(callback)
    }

    /** A list goes out as one comma-separated value. */
    private fun text(parameter: RequestParameter): String = when (val value = parameter.value) {
        is List<*> -> value.joinToString(",")
        else -> value.toString()
    }
}
