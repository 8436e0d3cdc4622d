/*
 * Names the sources of a transaction, each mapped to a display label.
 */
package com.bravenor.chat.entities

enum class TransactionReference {
    USER_SIGNUP,
    REFERRAL_BONUS,
    ADVERT_WATCHED;

    /**
     * Because the when is exhaustive, a new constant won't compile until it gets its own label.
     */
    fun getDisplayName(): String {
        return when(this) {
            USER_SIGNUP -> "Registration Bonus Earned"
            REFERRAL_BONUS -> "Referral Bonus Earned"
            ADVERT_WATCHED -> "Advert Watched"
        }
    }
}
