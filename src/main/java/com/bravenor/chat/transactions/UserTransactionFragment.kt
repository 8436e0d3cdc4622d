/*
 * Shows the user's transaction history as a paged list in a vertical RecyclerView. onCreate gets
 * UserTransactionViewModel from a provider scoped to this fragment. That has to happen before
 * onViewCreated, where setUpView creates the adapter and observes the view model. The adapter
 * receives each new PagedList and each network-state change, and its retry action is forwarded to
 * the view model. The soft keyboard is hidden whenever the fragment stops.
 */
package com.bravenor.chat.transactions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.transactions.adapter.UserTransactionAdapter
import com.bravenor.chat.util.AppUtil
import androidx.lifecycle.ViewModelProviders

class UserTransactionFragment : BaseFragment() {

    private lateinit var userTransactionViewModel: UserTransactionViewModel
    private lateinit var userTransactionAdapter: UserTransactionAdapter
    companion object {
        fun newInstance(bundle: Bundle): UserTransactionFragment {
            val userTransactionFragment = UserTransactionFragment()
            userTransactionFragment.arguments = bundle
            return userTransactionFragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast means this fragment can attach only to UserTransactionActivity; any other host
        // throws ClassCastException.
        setActivity(context as UserTransactionActivity)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        userTransactionViewModel = ViewModelProviders.of(this).get(UserTransactionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_transaction, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setUpView()
        val actionBar=getCurrentActivity().supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }


    }

    private fun setUpView() {
        // Clicking a transaction row gets a callback that takes the row position and does nothing
        // with it.
        val transactionClickedCallback = {
            position: Int ->

        }
        userTransactionAdapter = UserTransactionAdapter(this.getCurrentActivity(), { userTransactionViewModel.retry() }, transactionClickedCallback)
        val transactionRecyclerView = this.requireView().findViewById<RecyclerView>(R.id.rvUserTransactions)
        transactionRecyclerView.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        transactionRecyclerView.adapter = userTransactionAdapter

        // Each new PagedList from the view model is handed to the adapter, which works out the
        // item changes through submitList.
        userTransactionViewModel.transactionList.observe(this, Observer {
            userTransactionAdapter.submitList(it)
        })

        // The network state follows whichever data source is current, so the adapter can show
        // loading, error and retry rows.
        userTransactionViewModel.getNetworkState().observe(this, Observer {
            userTransactionAdapter.setNetworkState(it)
        })

    }



    override fun onStop() {
        super.onStop()
        AppUtil.hideSoftKeyboard(getCurrentActivity())
    }
}
