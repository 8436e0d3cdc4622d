// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// item_user_transactions; its compiler plugin does not run with the Kotlin versions this build needs.
package kotlinx.android.synthetic.main.item_user_transactions.view

import android.view.View
import android.widget.TextView
import com.bravenor.chat.R

val View.tvTransactionReference: TextView get() = findViewById(R.id.tvTransactionReference)

val View.tvTransactionReferenceId: TextView get() = findViewById(R.id.tvTransactionReferenceId)

val View.tvCoins: TextView get() = findViewById(R.id.tvCoins)

val View.tvTransactionTime: TextView get() = findViewById(R.id.tvTransactionTime)
