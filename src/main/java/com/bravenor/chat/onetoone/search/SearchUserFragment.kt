/*
 * Shows a paged list of users matching a submitted query and opens a chat with the one tapped.
 * onCreate gets the view model, onViewCreated binds the adapter to its paged list and network
 * state, and the menu's SearchView sends each submitted query to searchUser. A tap saves the
 * chosen user to the local database on an io thread. It then reads that user back on the main
 * thread, passes it to ChatActivity and finishes the host activity.
 */
package com.bravenor.chat.onetoone.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.onetoone.search.adapter.SearchUserAdapter
import com.bravenor.chat.onetoone.userchat.ChatActivity
import com.bravenor.chat.util.AppUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_search_user.view.*

class SearchUserFragment : BaseFragment() {
    lateinit var searchUserViewModel: SearchUserViewModel
    private lateinit var searchUserAdapter: SearchUserAdapter

    companion object {
        fun newInstance(bundle: Bundle): SearchUserFragment {
            val searchUserFragment = SearchUserFragment()
            searchUserFragment.arguments = bundle
            return searchUserFragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than SearchUserActivity.
        setActivity(context as SearchUserActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to this fragment, so the view model and its paged list outlive configuration
        // changes; it must exist before onViewCreated because setUpView reads it.
        searchUserViewModel = ViewModelProviders.of(this).get(SearchUserViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpView()
        getCurrentActivity().supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setUpView() {
        // The first callback re-runs a failed page load; the second gets the tapped row's position
        // and looks up that row's user.
        searchUserAdapter = SearchUserAdapter(getCurrentActivity(),
            { searchUserViewModel.retry() },
            { position ->
                // Save the selected user locally, then open the chat with them
                val userDetailsDTO = searchUserAdapter.getUserDetails(position)
                searchUserViewModel.addChatUserInDB(userDetailsDTO!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action {
                        // This runs only after the save completes and, because of observeOn, on
                        // the main thread, so the row just written is read back synchronously
                        // here.
                        val chatUser= searchUserViewModel.getChatUserDetails(userDetailsDTO.userId)
                        val intent = Intent(
                            activity,
                            ChatActivity::class.java
                        )
                        intent.putExtra(ChatActivity.STR_CHAT_USER, chatUser)
                        startActivity(intent)
                        // Finishing the host activity takes the search screen off the back stack,
                        // so leaving the chat does not return here.
                        getCurrentActivity().finish()
                    })
            })
        requireView().rvSearchResult.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().rvSearchResult.adapter = searchUserAdapter
        // Each new PagedList, one per query after invalidation, replaces the adapter's contents;
        // the fragment is the lifecycle owner, so updates stop once it is destroyed.
        searchUserViewModel.userList.observe(this, Observer {
            searchUserAdapter.submitList(it)
        })
        // Each getNetworkState call builds a new switchMap LiveData; it is called once here and
        // follows whichever data source is current.
        searchUserViewModel.getNetworkState().observe(this, Observer {
            searchUserAdapter.setNetworkState(it)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        val searchMenuItem = menu.findItem(R.id.searchView)
        if (searchMenuItem != null) {
            val searchView = searchMenuItem.actionView as SearchView
            searchView.maxWidth = Integer.MAX_VALUE
            searchView.queryHint = this.resources.getString(R.string.str_search_hint)
            // Expands the search field as soon as the menu is built, so the user can type without
            // tapping the icon.
            searchView.onActionViewExpanded()
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(searchText: String): Boolean {
                    // Only a submitted query triggers a search; onQueryTextChange below ignores
                    // typing, and returning false leaves the default submit handling to
                    // SearchView.
                    searchUserViewModel.searchUser(searchText)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts like back; the item still falls through to the superclass call
                // below.
                getCurrentActivity().onBackPressed()

            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        // Hides the keyboard left open by the expanded SearchView when the screen stops.
        AppUtil.hideSoftKeyboard(getCurrentActivity())
    }

}
