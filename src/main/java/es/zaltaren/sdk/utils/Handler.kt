package es.zaltaren.sdk.utils

import es.zaltaren.sdk.error.Error

/** Every callback of the SDK: the result, or the error that stands in its place. */
interface Handler<in T> {
    fun onSuccess(result: T)

    fun onFailure(error: Error)
}
