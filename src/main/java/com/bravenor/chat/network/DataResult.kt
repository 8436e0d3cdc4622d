/*
 * Narrows the generic holder so that the error slot is always a nullable Throwable.
 */
package com.bravenor.chat.network

data class DataResult<T>(override var result: T? = null, override var error: Throwable? = null) :
    GenericResult<T, Throwable?>(result, error) {
}
