// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// fragment_search_user; its compiler plugin does not run with the Kotlin versions this build needs.
package kotlinx.android.synthetic.main.fragment_search_user.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bravenor.chat.R

val View.rvSearchResult: RecyclerView get() = findViewById(R.id.rvSearchResult)
