package com.bravenor.chat.util

/**
 * State of a paged load, shown in the list's footer row.
 */
data class NetworkState(val status: Status, val message: String? = null) {
    enum class Status {
        LOADING,
        LOADED,
        FAILED,
        COMPLETE
    }

    companion object {
        val LOADING = NetworkState(Status.LOADING)
        val LOADED = NetworkState(Status.LOADED)

        fun error(message: String) = NetworkState(Status.FAILED, message)

        /**
         * The load ended with nothing to show, e.g. "No result found".
         */
        fun complete(message: String) = NetworkState(Status.COMPLETE, message)
    }
}
