// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// item_chat; its compiler plugin does not run with the Kotlin versions this build needs.
package kotlinx.android.synthetic.main.item_chat.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravenor.chat.R

val View.tvNickName: TextView get() = findViewById(R.id.tvNickName)

val View.ivAvtar: ImageView get() = findViewById(R.id.ivAvtar)
