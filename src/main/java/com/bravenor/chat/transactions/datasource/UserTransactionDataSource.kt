/*
 * Loads a user's transaction history page by page from the web service and reports progress
 * through two LiveData streams. Each load subscribes through the shared CompositeDisposable. The
 * first page is requested with 0 as the page argument and later pages by an Int key. A failed load
 * stores a retry action that reruns the same load with the same params and callback, and retry()
 * subscribes to that action. A page shorter than requested ends paging.
 */
package com.bravenor.chat.transactions.datasource

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource

import com.bravenor.chat.registration.api.RegistrationWebService
import com.bravenor.chat.transactions.entities.TransactionHistoryDTO
import com.bravenor.chat.util.NetworkState
import com.bravenor.chat.util.UserManager

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UserTransactionDataSource(private val registrationWebService: RegistrationWebService,
                              private val compositeDisposable: CompositeDisposable
) : PageKeyedDataSource<Int, TransactionHistoryDTO>() {
    private var retryCompletable: Completable? = null
    /**
     * Set by every load, both the first page and later pages.
     */
    val networkState = MutableLiveData<NetworkState>()
    /**
     * Set only by loadInitial, so it covers the first page alone.
     */
    val initialLoad = MutableLiveData<NetworkState>()

    fun retry() {
        retryCompletable?.let {
            compositeDisposable.add(it
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action { }, Consumer {
                        Log.d("", "")
                    })
            )
        }
    }

    override fun loadInitial(params: LoadInitialParams<Int>,
                             callback: LoadInitialCallback<Int, TransactionHistoryDTO>) {
        // postValue lets these states be set from whichever thread the load runs on.
        networkState.postValue(NetworkState.LOADING)
        initialLoad.postValue(NetworkState.LOADING)
        val loadSize = params.requestedLoadSize

        compositeDisposable.add(
            registrationWebService.getUserTransactionHistory(
                UserManager.getUserDetails().userId, 0, loadSize
            )
                .subscribe({ transactions ->
                    setRetry(null)
                    networkState.postValue(NetworkState.LOADED)
                    initialLoad.postValue(NetworkState.LOADED)
                    // With a requested size of 30 and 30 rows returned, the next key is 2; with 12
                    // rows it is null, so no loadAfter follows.
                    val pageKey = if (params.requestedLoadSize == transactions.size) 2 else null
                    // The 0 is the previous-page key; loadBefore does nothing, so it never causes
                    // a load.
                    callback.onResult(transactions, 0, pageKey)
                }, {
                    // The action captures the original params and callback, so a retry delivers
                    // its rows to the same callback.
                    setRetry(Action { loadInitial(params, callback) })
                    val error = NetworkState.error("Something went wrong. Please try again.")
                    networkState.postValue(error)
                    initialLoad.postValue(error)
                }, {
                    val error = NetworkState.complete("No result found")
                    networkState.postValue(error)
                    initialLoad.postValue(error)
                })
        )
    }


    override fun loadAfter(params: LoadParams<Int>,
                           callback: LoadCallback<Int, TransactionHistoryDTO>) {
        networkState.postValue(NetworkState.LOADING)
        compositeDisposable.add(
            registrationWebService.getUserTransactionHistory(
                UserManager.getUserDetails().userId, params.key, params.requestedLoadSize
            )
                .subscribe({ transactions ->
                    val nextKey = if (params.requestedLoadSize == transactions.size) params.key + 1 else null
                    // Clearing the retry action makes a later retry() do nothing once a load has
                    // succeeded.
                    setRetry(null)
                    networkState.postValue(NetworkState.LOADED)
                    callback.onResult(transactions, nextKey)
                }, {
                    // Like the initial case, the retry rebuilds this exact page request, reusing
                    // params.key.
                    setRetry(Action { loadAfter(params, callback) })
                    val error = NetworkState.error("Something went wrong. Please try again.")
                    networkState.postValue(error)
                }, { networkState.postValue(NetworkState.LOADED) })
        )
    }

    /**
     * Left empty, so the list only grows forward from the first page.
     */
    override fun loadBefore(params: LoadParams<Int>,
                            callback: LoadCallback<Int, TransactionHistoryDTO>) {

    }

    /**
     * Completable.fromAction does not run the action until retry() subscribes to it.
     */
    internal fun setRetry(action: Action?) {
        retryCompletable = if (action == null) null else Completable.fromAction(action)
    }
}
