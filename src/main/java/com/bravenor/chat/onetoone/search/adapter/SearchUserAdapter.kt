package com.bravenor.chat.onetoone.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bravenor.chat.R
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.util.NetworkState

import kotlinx.android.synthetic.main.item_chat.view.*

/**
 * Paged search results, one item_chat row per user, plus a trailing footer row that shows the
 * network state and offers retry.
 */
class SearchUserAdapter(private val context: Context, private val retryCallback: () -> Unit,
                        private val onUserItemClicked: (position: Int) -> Unit) :
    PagedListAdapter<UserDetailsDTO, RecyclerView.ViewHolder>(userDiffCallback) {
    private var networkState: NetworkState? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_chat -> UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))
            R.layout.item_network_state -> NetworkStateViewHolder.create(parent, retryCallback)
            else -> throw IllegalArgumentException("unknown view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            R.layout.item_chat -> holder.itemView.tvNickName.text = getItem(position)!!.nickName
            R.layout.item_network_state -> (holder as NetworkStateViewHolder).bindTo(networkState)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasExtraRow() && position == itemCount - 1) R.layout.item_network_state else R.layout.item_chat
    }

    fun getUserDetails(position: Int): UserDetailsDTO? {
        return getItem(position)
    }

    private fun hasExtraRow(): Boolean {
        return networkState != null && networkState != NetworkState.LOADED
    }

    fun setNetworkState(newNetworkState: NetworkState?) {
        val previousState = this.networkState
        val hadExtraRow = hasExtraRow()
        this.networkState = newNetworkState
        val hasExtraRow = hasExtraRow()
        if (hadExtraRow != hasExtraRow) {
            if (hadExtraRow) {
                notifyItemRemoved(super.getItemCount())
            } else {
                notifyItemInserted(super.getItemCount())
            }
        } else if (hasExtraRow && previousState != newNetworkState) {
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun getItemCount(): Int {
        return super.getItemCount() + if (hasExtraRow()) 1 else 0
    }

    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener { onUserItemClicked(adapterPosition) }
        }
    }

    companion object {
        val userDiffCallback = object : DiffUtil.ItemCallback<UserDetailsDTO>() {
            override fun areItemsTheSame(oldItem: UserDetailsDTO, newItem: UserDetailsDTO): Boolean {
                return oldItem.userId == newItem.userId
            }

            override fun areContentsTheSame(oldItem: UserDetailsDTO, newItem: UserDetailsDTO): Boolean {
                return oldItem == newItem
            }
        }
    }
}
