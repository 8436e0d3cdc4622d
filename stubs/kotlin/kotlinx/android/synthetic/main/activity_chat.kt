// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// activity_chat; its compiler plugin does not run with the Kotlin versions this build needs.
package kotlinx.android.synthetic.main.activity_chat

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravenor.chat.R

val Activity.rvChatList: RecyclerView get() = findViewById(R.id.rvChatList)

val Activity.etMessage: EditText get() = findViewById(R.id.etMessage)

val Activity.btnSend: Button get() = findViewById(R.id.btnSend)

val Activity.chat_photo: ImageView get() = findViewById(R.id.chat_photo)

val Activity.tvChatUser: TextView get() = findViewById(R.id.tvChatUser)
