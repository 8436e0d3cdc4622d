/*
 * Builds a new SearchUserDataSource on each create() with the searchText held at that moment, and
 * posts it to LiveData so observers can reach its network state and retry().
 */
package com.bravenor.chat.onetoone.search.datasource

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.bravenor.chat.onetoone.api.UserChatService
import com.bravenor.chat.onetoone.entities.UserDetailsDTO

import io.reactivex.disposables.CompositeDisposable

class SearchUserDataSourceFactory(private val userChatService: UserChatService, private val compositeDisposable: CompositeDisposable) : DataSource.Factory<Int, UserDetailsDTO>() {
    val searchUserDataSourceLiveData = MutableLiveData<SearchUserDataSource>()

    /**
     * Read only in create(), so a change reaches only data sources created afterwards.
     */
    var searchText="";

    override fun create(): DataSource<Int, UserDetailsDTO> {
        val searchUserDataSource = SearchUserDataSource(userChatService, compositeDisposable, searchText)
        searchUserDataSourceLiveData.postValue(searchUserDataSource)
        return searchUserDataSource
    }
}
