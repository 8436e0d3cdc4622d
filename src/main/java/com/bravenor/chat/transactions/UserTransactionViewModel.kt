/*
 * Builds paged LiveData of transaction history from UserTransactionDataSourceFactory, which is
 * given the registration web service and the shared CompositeDisposable. retry and
 * searchTransactions act on the data source currently held by the factory. The network-state and
 * refresh-state streams switch to each new source. The disposable bag is disposed in onCleared.
 */
package com.bravenor.chat.transactions

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.onetoone.ChatMasterRepository
import com.bravenor.chat.registration.api.RegistrationWebService
import com.bravenor.chat.transactions.datasource.UserTransactionDataSourceFactory
import com.bravenor.chat.transactions.entities.TransactionHistoryDTO
import com.bravenor.chat.util.NetworkState
import io.reactivex.disposables.CompositeDisposable

class UserTransactionViewModel : ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val pageSize = 10
    private var registrationWebService = XPrivateChatRestAdapter.xPrivateService.create(RegistrationWebService::class.java)
    private val chatMasterRepository = ChatMasterRepository.getInstance(compositeDisposable)

    var transactionList: LiveData<PagedList<TransactionHistoryDTO>>
    private var sourceFactory: UserTransactionDataSourceFactory

    init {

        sourceFactory = UserTransactionDataSourceFactory(registrationWebService, compositeDisposable)
        // With a page size of 10, the first load asks for 20 items (two pages), and later loads
        // ask for 10. Placeholders are off, so the list holds only loaded items.
        val config = PagedList
                .Config
                .Builder()
                .setPageSize(pageSize)
                .setInitialLoadSizeHint(pageSize * 2)
                .setEnablePlaceholders(false)
                .build()
        transactionList = LivePagedListBuilder(sourceFactory, config).build()
    }

    fun retry() {
        // The !! throws NullPointerException if the factory has not yet created a data source.
        sourceFactory.transactionDataSourceLiveData.value!!.retry()
    }

    fun searchTransactions(searchText: String) {
        // Setting the text and then invalidating the current source makes the paged list ask the
        // factory for a fresh source.
        sourceFactory.searchText = searchText
        sourceFactory.transactionDataSourceLiveData.value!!.invalidate()
    }

    fun getNetworkState(): LiveData<NetworkState> {

        // switchMap drops the previous source's state and follows the newest one after each
        // invalidation.
        return Transformations.switchMap(sourceFactory.transactionDataSourceLiveData) { it.networkState }
    }

    fun getRefreshState(): LiveData<NetworkState> {
        return Transformations.switchMap(sourceFactory.transactionDataSourceLiveData) { it.initialLoad }
    }

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }


}
