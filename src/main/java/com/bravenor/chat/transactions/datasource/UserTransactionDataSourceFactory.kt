/*
 * Each call to create builds a new data source that shares the web service and disposable bag. It
 * posts that source to transactionDataSourceLiveData, so observers can reach the current source's
 * LiveData states and its retry method. When paging creates a replacement source, that LiveData
 * moves to the replacement.
 */
package com.bravenor.chat.transactions.datasource

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.bravenor.chat.registration.api.RegistrationWebService
import com.bravenor.chat.transactions.entities.TransactionHistoryDTO

import io.reactivex.disposables.CompositeDisposable

class UserTransactionDataSourceFactory(private val registrationWebService: RegistrationWebService,
                                       private val compositeDisposable: CompositeDisposable
): DataSource.Factory<Int, TransactionHistoryDTO>() {
    val transactionDataSourceLiveData = MutableLiveData<UserTransactionDataSource>()
    var searchText = ""

    override fun create(): DataSource<Int, TransactionHistoryDTO> {
        val transactionDataSource = UserTransactionDataSource(registrationWebService, compositeDisposable)
        transactionDataSourceLiveData.postValue(transactionDataSource)
        return transactionDataSource
    }
}
