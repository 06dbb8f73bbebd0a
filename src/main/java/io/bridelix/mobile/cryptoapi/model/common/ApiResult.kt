/*
 * Wraps one answered value, such as the hash of a sent transaction.
 */
package io.bridelix.mobile.cryptoapi.model.common

data class ApiResult<T>(val result: T)
