package com.bravenor.chat.transactions.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bravenor.chat.R
import com.bravenor.chat.onetoone.search.adapter.NetworkStateViewHolder
import com.bravenor.chat.transactions.adapter.viewmodel.UserTransactionViewHolder
import com.bravenor.chat.transactions.entities.TransactionHistoryDTO
import com.bravenor.chat.util.NetworkState

/**
 * Paged list of transaction rows plus one trailing footer row that shows the network state and
 * offers retry.
 */
class UserTransactionAdapter(private val context: Context, private val retryCallback: () -> Unit,
                             private val onTransactionClicked: (position: Int) -> Unit) :
    PagedListAdapter<TransactionHistoryDTO, RecyclerView.ViewHolder>(transactionDiffCallback) {
    private var networkState: NetworkState? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types are layout resource ids, so each id here must match what getItemViewType
        // returns.
        return when (viewType) {
            R.layout.item_chat -> UserTransactionViewHolder.create(parent, context, onTransactionClicked)
            R.layout.item_network_state -> NetworkStateViewHolder.create(parent, retryCallback)
            else -> throw IllegalArgumentException("unknown view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Assumes the item at a data position is loaded; a null item throws here.
            R.layout.item_chat -> (holder as UserTransactionViewHolder).bindTo(getItem(position)!!)
            R.layout.item_network_state -> (holder as NetworkStateViewHolder).bindTo(networkState)
        }

    }

    override fun getItemViewType(position: Int): Int {
        val hasExtraRow = hasExtraRow()
        // The footer is always the last row and exists only while hasExtraRow() is true.
        return if (hasExtraRow && position == itemCount - 1) {
            R.layout.item_network_state
        } else {
            R.layout.item_chat
        }
    }

    fun getTransaction(position: Int): TransactionHistoryDTO? {
        return getItem(position)
    }

    private fun hasExtraRow(): Boolean {
        // No footer for a null or LOADED state; any other state, such as loading or an error, adds
        // one.
        return networkState != null && networkState != NetworkState.LOADED
    }

    fun setNetworkState(newNetworkState: NetworkState?) {
        val previousState = this.networkState
        val hadExtraRow = hasExtraRow()
        this.networkState = newNetworkState
        val hasExtraRow = hasExtraRow()
        if (hadExtraRow != hasExtraRow) {
            if (hadExtraRow) {
                // The footer's index equals the data count, e.g. 20 items puts it at 20, so
                // super's count is used rather than the padded one.
                notifyItemRemoved(super.getItemCount())
            } else {
                notifyItemInserted(super.getItemCount())
            }
        } else if (hasExtraRow && previousState != newNetworkState) {
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun getItemCount(): Int {
        // With 20 items and a LOADING state this returns 21.
        return super.getItemCount() + if (hasExtraRow()) 1 else 0
    }

    companion object {
        val transactionDiffCallback = object : DiffUtil.ItemCallback<TransactionHistoryDTO>() {
            override fun areItemsTheSame(oldItem: TransactionHistoryDTO, newItem: TransactionHistoryDTO)
                    : Boolean {
                // Rows are matched by transactionId; contents are then compared with equals.
                return oldItem.transactionId == newItem.transactionId
            }

            /**
             * Called to check whether two items have the same data.
             * This information is used to detect if the contents of an item have changed.
             * This method to check equality instead of [Object.equals] so that you can change
             * its behavior depending on your UI.
             * For example, if you are using DiffUtil with a
             * [RecyclerView.Adapter], you should
             * return whether the items' visual representations are the same.
             * This method is called only if [.areItemsTheSame] returns `true` for
             * these items.
             *
             * @param oldItem The item in the old list.
             * @param newItem The item in the new list.
             * @return True if the contents of the items are the same or false if they are different.
             */
            override fun areContentsTheSame(oldItem: TransactionHistoryDTO, newItem: TransactionHistoryDTO):
                    Boolean {
                return oldItem == newItem
            }
        }
    }

}
