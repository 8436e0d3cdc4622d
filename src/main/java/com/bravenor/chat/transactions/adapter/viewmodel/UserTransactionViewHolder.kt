/*
 * Binds one transaction record into a row inflated from item_user_transactions: the reference's
 * display name, the reference id, a coin amount worded as credit or debit, and the formatted
 * creation time. The companion's create inflates the row and builds the holder, and bindTo fills
 * its text views.
 */
package com.bravenor.chat.transactions.adapter.viewmodel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bravenor.chat.R
import com.bravenor.chat.entities.TransactionType
import com.bravenor.chat.transactions.entities.TransactionHistoryDTO
import com.bravenor.chat.util.AppUtil

import kotlinx.android.synthetic.main.item_user_transactions.view.*

class UserTransactionViewHolder(view: View, private val context: Context,
                      private val onTransactionClicked: (position: Int) -> Unit) :
    RecyclerView.ViewHolder(view) {
    fun bindTo(transaction: TransactionHistoryDTO) {
        itemView.tvTransactionReference.text = transaction.transactionReference.getDisplayName()

        itemView.tvTransactionReferenceId.text = context.getString(R.string.str_transaction_ref,
                transaction.transactionReferenceId)

        // Only CREDIT selects the credit wording, so every other transaction type is shown with
        // the debit string.
        if (transaction.transactionType == TransactionType.CREDIT)
            itemView.tvCoins.text = context.getString(R.string.str_credit_xpc,
                    transaction.transactionCoins)
        else
            itemView.tvCoins.text = context.getString(R.string.str_debit_xpc,
                    transaction.transactionCoins)

        itemView.tvTransactionTime.text = AppUtil.getMessageDisplayDateTime(transaction.createTime)
    }

    companion object {
        fun create(parent: ViewGroup, context: Context, onTransactionClicked: (position: Int) -> Unit): UserTransactionViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Passing the parent lets the row's layout params resolve against it, while
            // attachToRoot stays false because RecyclerView adds the row itself.
            val view = inflater.inflate(R.layout.item_user_transactions, parent, false)
            return UserTransactionViewHolder(view, context, onTransactionClicked)
        }
    }
}
