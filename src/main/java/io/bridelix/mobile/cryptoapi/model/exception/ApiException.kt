package io.bridelix.mobile.cryptoapi.model.exception

import io.bridelix.mobile.cryptoapi.model.common.ErrorResponse

/**
 * A failed call: either a transport or decoding failure, kept as the cause, or an error the server
 * answered, kept as errorResponse.
 */
class ApiException private constructor(
    message: String?,
    cause: Throwable?,
    val errorResponse: ErrorResponse?
) : Exception(message, cause) {

    companion object {
        fun create(cause: Exception) = ApiException(cause.message, cause, null)

        fun create(errorResponse: ErrorResponse) =
            ApiException(errorResponse.errors.joinToString { it.message }, null, errorResponse)
    }
}
