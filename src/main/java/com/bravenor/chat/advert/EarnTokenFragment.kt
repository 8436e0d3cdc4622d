/*
 * Shows a list of website adverts and opens a detail screen for the one tapped. On start it shows
 * a spinner and observes the view model's advert list. Each result either fills the adapter's list
 * or shows a message for an empty list or an error. A tap, when the network is available, passes
 * that item's DTO to WebsiteAdvertActivity with request code 100. The view model is set in
 * onActivityCreated and the adapter in onViewCreated, and onStart needs both.
 */
package com.bravenor.chat.advert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.entities.AdvertDTO
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.util.AppUtil

class EarnTokenFragment : BaseFragment() {

    lateinit var advertViewModel: AdvertViewModel

    lateinit var websiteAdvertAdapter: WebsiteAdvertAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is any activity other than HomeActivity.
        setActivity(context as HomeActivity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same view model instance survives this fragment's
        // configuration changes.
        advertViewModel = ViewModelProviders.of(this).get(AdvertViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    companion object {
        /**
         * Creates the fragment with the given bundle as its arguments.
         */
        fun newInstance(bundle: Bundle): EarnTokenFragment {
            val fragment = EarnTokenFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_earn_token, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.rvChatList).apply {
            layoutManager = LinearLayoutManager(getCurrentActivity())
            // The adapter starts with an empty list, and the observer in onStart fills it later.
            websiteAdvertAdapter =
                WebsiteAdvertAdapter(getCurrentActivity(), ArrayList(), onAdvertClicked())
            adapter = websiteAdvertAdapter
        }
    }

    /**
     * The lambda gets the tapped position and uses it as an index into the adapter's list, so that
     * position must match the list the adapter shows.
     */
    private fun onAdvertClicked(): (Int) -> Unit = {
        if (AppUtil.isNetworkAvailable()) {
            val intent = Intent(getCurrentActivity(), WebsiteAdvertActivity::class.java)
            intent.putExtra(WebsiteAdvertActivity.PARAM_CONSTANT.PARAM_ADVERT, websiteAdvertAdapter.advertDTOList[it])
            startActivityForResult(intent, 100)
        } else {
            showMessage(R.string.internet_error)
        }
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvNoAdvert).visibility = View.GONE

        // Registered with the fragment as lifecycle owner, so callbacks arrive only while the
        // fragment is at least started.
        advertViewModel.getAdvertList().observe(this, object : Observer<DataResult<List<AdvertDTO>>> {
            override fun onChanged(it: DataResult<List<AdvertDTO>>) {
                requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                // Success needs both no error and a non-null list. Any other result shows the
                // error text and leaves the previous rows in place.
                if (it.error == null && it.result != null) {
                    // Clearing before refilling stops repeated emissions from duplicating rows:
                    // two emissions of three adverts still show three.
                    websiteAdvertAdapter.advertDTOList.clear()
                    if (it.result!!.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvNoAdvert)
                            .setText(R.string.there_are_no_adverts_at_the_movement)
                        requireView().findViewById<TextView>(R.id.tvNoAdvert).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoAdvert).visibility = View.GONE
                        websiteAdvertAdapter.advertDTOList.addAll(it.result!!)
                    }
                    // Runs in both the empty and the non-empty case, so an empty result also
                    // removes the old rows.
                    websiteAdvertAdapter.notifyDataSetChanged()
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoAdvert)
                        .setText(R.string.advert_internet_error)
                    requireView().findViewById<TextView>(R.id.tvNoAdvert).visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }
}
