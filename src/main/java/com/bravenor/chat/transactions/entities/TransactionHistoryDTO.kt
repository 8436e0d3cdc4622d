package com.bravenor.chat.transactions.entities

import com.bravenor.chat.entities.TransactionReference
import com.bravenor.chat.entities.TransactionType

/**
 * One wallet transaction; as a data class, the paged list compares rows by value.
 */
data class TransactionHistoryDTO(
    val transactionId: Long,
    val transactionReference: TransactionReference,
    val transactionReferenceId: String,
    val transactionType: TransactionType,
    val transactionCoins: Double,
    val createTime: Long
)
