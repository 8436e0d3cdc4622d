/*
 * Gives the two transaction directions, credit and debit.
 */
package com.bravenor.chat.entities

enum class TransactionType {
    CREDIT,
    DEBIT
}
