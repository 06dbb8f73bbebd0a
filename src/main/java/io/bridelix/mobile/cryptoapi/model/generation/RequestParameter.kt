package io.bridelix.mobile.cryptoapi.model.generation

/** The value of a request parameter. */
class RequestParameter(val value: Any)
