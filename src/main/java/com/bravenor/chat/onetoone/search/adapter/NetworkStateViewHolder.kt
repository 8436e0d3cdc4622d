package com.bravenor.chat.onetoone.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravenor.chat.R
import com.bravenor.chat.util.NetworkState

/**
 * Footer row of a paged list: a spinner while loading, the message of an error or of an empty
 * result, and Retry after an error.
 */
class NetworkStateViewHolder(view: View, retryCallback: () -> Unit) : RecyclerView.ViewHolder(view) {
    private val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
    private val errorMessage = view.findViewById<TextView>(R.id.tvErrorMessage)
    private val retry = view.findViewById<Button>(R.id.btnRetry)

    init {
        retry.setOnClickListener { retryCallback() }
    }

    fun bindTo(networkState: NetworkState?) {
        progressBar.visibility = toVisibility(networkState?.status == NetworkState.Status.LOADING)
        retry.visibility = toVisibility(networkState?.status == NetworkState.Status.FAILED)
        errorMessage.visibility = toVisibility(networkState?.message != null)
        errorMessage.text = networkState?.message
    }

    private fun toVisibility(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    companion object {
        fun create(parent: ViewGroup, retryCallback: () -> Unit): NetworkStateViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_network_state, parent, false)
            return NetworkStateViewHolder(view, retryCallback)
        }
    }
}
