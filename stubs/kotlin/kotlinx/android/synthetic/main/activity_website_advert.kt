// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// activity_website_advert; its compiler plugin does not run with the Kotlin versions this build needs.
package kotlinx.android.synthetic.main.activity_website_advert

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import com.bravenor.chat.R

val Activity.tvTimer: TextView get() = findViewById(R.id.tvTimer)

val Activity.wvAdvert: WebView get() = findViewById(R.id.wvAdvert)
