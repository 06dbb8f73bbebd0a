package io.bridelix.mobile.cryptoapi.model.common

/** The errors a failed request answers, with its HTTP code. */
data class ErrorResponse(val errors: List<Error>, val code: Int)
