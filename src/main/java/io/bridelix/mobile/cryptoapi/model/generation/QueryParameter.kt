package io.bridelix.mobile.cryptoapi.model.generation

/** A named parameter of a request and where it goes. */
class QueryParameter(val name: String, val value: RequestParameter, val type: QueryType)
