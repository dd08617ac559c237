package es.zaltaren.sdk.error

/** What went wrong: a code and a readable message. */
data class Error(val code: Int, val message: String)
