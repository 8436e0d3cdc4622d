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
                      private val onUserItemClicked: (position: Int) -> Unit) :
    RecyclerView.ViewHolder(view) {
    // Fills the row from the DTO; the reference id and coins go through format strings.
    fun bindTo(userDetailsDTO: TransactionHistoryDTO) {
        itemView.tvTransactionReference.text = userDetailsDTO.transactionReference.getDisplayName()

        itemView.tvTransactionReferenceId.text = context.getString(R.string.str_transaction_ref,
                userDetailsDTO.transactionReferenceId)

        // Only CREDIT gets the credit format; every other type is shown with the debit format.
        if (userDetailsDTO.transactionType == TransactionType.CREDIT)
            itemView.tvCoins.text = context.getString(R.string.str_credit_xpc,
                    userDetailsDTO.transactionCoins)
        else
            itemView.tvCoins.text = context.getString(R.string.str_debit_xpc,
                    userDetailsDTO.transactionCoins)

        itemView.tvTransactionTime.text = AppUtil.getMessageDisplayDateTime(userDetailsDTO.createTime)
    }

    companion object {
        fun create(parent: ViewGroup, context: Context, onUserItemClicked: (position: Int) -> Unit): UserTransactionViewHolder {
            // Inflates with the parent's context and attachToRoot false, since RecyclerView
            // attaches the row itself; strings come from the passed context.
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_user_transactions, parent, false)
            return UserTransactionViewHolder(view, context, onUserItemClicked)
        }
    }
}
