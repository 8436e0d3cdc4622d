/*
 * Supplies the search screen with a paged list of users fetched through UserChatService and saves
 * a chosen user locally. userList comes from a LivePagedListBuilder over
 * SearchUserDataSourceFactory. searchUser changes the factory's query and invalidates the current
 * data source, so a fresh PagedList is published. Network and initial-load states follow the
 * current data source through switchMap, and one CompositeDisposable shared with the factory and
 * repository is disposed in onCleared.
 */
package com.bravenor.chat.onetoone.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.onetoone.ChatMasterRepository
import com.bravenor.chat.onetoone.UserDatabaseRepository
import com.bravenor.chat.onetoone.api.UserChatService
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.onetoone.search.datasource.SearchUserDataSourceFactory
import com.bravenor.chat.util.NetworkState
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable

class SearchUserViewModel : ViewModel() {
    var userList: LiveData<PagedList<UserDetailsDTO>>
    private val compositeDisposable = CompositeDisposable()
    private val pageSize = 10
    private var userChatService: UserChatService =
        XPrivateChatRestAdapter.xPrivateService.create(
            UserChatService::class.java
        )
    private val chatMasterRepository: ChatMasterRepository =
        ChatMasterRepository.getInstance(compositeDisposable)

    private var sourceFactory = SearchUserDataSourceFactory(userChatService,compositeDisposable)

    init {
        // The first load asks for 20 items (pageSize * 2) and later pages for 10; without
        // placeholders the list size counts only loaded items.
        val config = PagedList.Config.Builder()
            .setPageSize(pageSize)
            .setInitialLoadSizeHint(pageSize * 2)
            .setEnablePlaceholders(false)
            .build()
        userList = LivePagedListBuilder(sourceFactory, config).build()

    }

    fun retry() {
        // The !! throws if the factory has not yet published a data source.
        sourceFactory.searchUserDataSourceLiveData.value!!.retry()
    }

    fun searchUser(searchText:String) {
        // The text is set before invalidate, because invalidation makes the paged list ask the
        // factory for a new data source.
        sourceFactory.searchText=searchText
        sourceFactory.searchUserDataSourceLiveData.value!!.invalidate()
    }

    fun getNetworkState(): LiveData<NetworkState>{
        return Transformations.switchMap(
            sourceFactory.searchUserDataSourceLiveData
        ) { dataSource-> dataSource.networkState }
    }

    fun getRefreshState(): LiveData<NetworkState> =
        Transformations.switchMap(
            sourceFactory.searchUserDataSourceLiveData
        ) { dataSource -> dataSource.initialLoad }

    override fun onCleared() {
        super.onCleared()
        // Cancels any subscriptions that the factory and the repository added to the shared
        // disposable.
        compositeDisposable.dispose()
    }

    fun addChatUserInDB(userDetailsDTO: UserDetailsDTO):Completable{
        val user= User(userId = userDetailsDTO.userId,
            nickName = userDetailsDTO.nickName,
            avtar = userDetailsDTO.avtar,
            blockChainAddr = userDetailsDTO.blockChainAddr)
        // fromAction defers the save until subscription, so the fragment's subscribeOn(io) keeps
        // the database write off the main thread.
        return Completable.fromAction { UserDatabaseRepository.getInstance().saveUser(user) }

    }

    fun getChatUserDetails(userId:Long): User {
        // The !! throws NullPointerException if no user with this id is stored.
        return UserDatabaseRepository.getInstance().getUserDetails(userId)!!
    }
}
