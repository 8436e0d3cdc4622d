// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// fragment_chat_list; its compiler plugin does not run with the Kotlin versions this build needs.
package kotlinx.android.synthetic.main.fragment_chat_list.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravenor.chat.R

val View.rvChatList: RecyclerView get() = findViewById(R.id.rvChatList)

val View.tvGoToEarnSection: TextView get() = findViewById(R.id.tvGoToEarnSection)

val View.pbLoading: ProgressBar get() = findViewById(R.id.pbLoading)

val View.fabSearch: View get() = findViewById(R.id.fabSearch)

val View.tvEmptyChatMessage: TextView get() = findViewById(R.id.tvEmptyChatMessage)
