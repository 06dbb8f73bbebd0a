package io.bridelix.mobile.cryptoapi.model.generation

/** Where a parameter goes in the request. */
enum class QueryType {
    PATH,
    QUERY,
    BODY
}
