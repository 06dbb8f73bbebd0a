/*
 * One error message; ApiException joins these messages into its own.
 */
package io.bridelix.mobile.cryptoapi.model.common

data class Error(val message: String)
