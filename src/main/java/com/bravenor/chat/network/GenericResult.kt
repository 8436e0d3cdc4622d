/*
 * Mutable holder that pairs an optional result with an optional error of any type.
 */
package com.bravenor.chat.network

open class GenericResult<T, R>(
    open var result: T? = null,
    open var error: R? = null
) {
}
