/*
 * Serves user search results to the Paging library page by page, forward only. loadInitial and
 * loadAfter call the search service with the signed-in user's id, the fixed search text, a page
 * key and the requested size, then pass the list to the Paging callback and mirror progress in
 * LiveData. A failed load stores a call that repeats it with the same params and callback, retry()
 * runs it, and any success clears it.
 */
package com.bravenor.chat.onetoone.search.datasource

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource

import com.bravenor.chat.onetoone.api.UserChatService
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.util.NetworkState
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SearchUserDataSource(private val userChatService: UserChatService,
                           private val compositeDisposable: CompositeDisposable,
                           private val searchText:String) : PageKeyedDataSource<Int, UserDetailsDTO>() {
    /**
     * Tracks every load, first page or later; postValue lets it be set from whichever thread the
     * search stream reports on.
     */
    val networkState = MutableLiveData<NetworkState>()
    /**
     * Set only by loadInitial, so observers can tell first-page progress apart from later pages.
     */
    val initialLoad = MutableLiveData<NetworkState>()
    private var retryCompletable: Completable? = null

    /**
     * Does nothing unless the last load failed; the stored call runs on the io scheduler and is
     * observed on the main thread.
     */
    fun retry() {
        if (retryCompletable != null) {
            compositeDisposable.add(retryCompletable!!
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { c -> Log.d("", "") }))
        }
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, UserDetailsDTO>) {
        // An empty query returns without a request, a callback or any posted state, so no page is
        // delivered.
        if (TextUtility.isEmpty(searchText)){
            return
        }
        networkState.postValue(NetworkState.LOADING)
        initialLoad.postValue(NetworkState.LOADING)
        compositeDisposable.add(
                userChatService.searchUser(UserManager.getUserDetails().userId, searchText, 0, params.requestedLoadSize)
                        .subscribe(
                                { users ->
                                    setRetry(null)
                                    networkState.postValue(NetworkState.LOADED)
                                    initialLoad.postValue(NetworkState.LOADED)
                                    // Position 0, and next key 2 only on a full page: requesting
                                    // 20 and getting 20 gives key 2, while getting 13 gives null,
                                    // which ends paging.
                                    callback.onResult(users, 0, if (params.requestedLoadSize == users.size) 2 else null)
                                },
                                {
                                    // Captures the same params and callback for retry, and posts
                                    // one error state to both LiveData.
                                    throwable ->
                                    setRetry(Action {loadInitial(params, callback)})
                                    val  error = NetworkState.error("Something went wrong. Please try again.")
                                    networkState.postValue(error)
                                    initialLoad.postValue(error)
                                },
                                {
                                    // Runs when the search completes without emitting a list; the
                                    // callback is not called and both LiveData report this
                                    // message.
                                    val state = NetworkState.complete("No result found")
                                    networkState.postValue(state)
                                    initialLoad.postValue(state)
                                }
                        )
        )
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, UserDetailsDTO>) {
        networkState.postValue(NetworkState.LOADING)
        compositeDisposable.add(
                userChatService.searchUser(UserManager.getUserDetails().userId, searchText, params.key, params.requestedLoadSize)
                        .subscribe(
                                { users ->
                                    setRetry(null)
                                    networkState.postValue(NetworkState.LOADED)
                                    // A full page advances the key by one, so key 2 with 20 of 20
                                    // gives 3; a short page gives null.
                                    callback.onResult(users, if (params.requestedLoadSize == users.size) params.key + 1 else   null)
                                },
                                {
                                    throwable ->
                                    setRetry(Action {loadAfter(params, callback)})
                                    val  error = NetworkState.error("Something went wrong. Please try again.")
                                    networkState.postValue(error)
                                },
                                {
                                    // An empty completion on a later page shows as loaded, without
                                    // calling the callback.
                                    networkState.postValue(NetworkState.LOADED)
                                }
                        )
        )
    }

    /**
     * Passing null clears the stored call, so after a success retry() does nothing.
     */
    fun setRetry(action: Action?) {
        retryCompletable = if (action != null){
                Completable.fromAction(action)            }
        else    null
    }

    /**
     * Empty, so pages are never loaded before the first one.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, UserDetailsDTO>) {

    }

}
