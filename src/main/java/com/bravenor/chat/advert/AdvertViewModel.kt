/*
 * ViewModel that forwards advert requests to a repository sharing its CompositeDisposable, so
 * clearing the ViewModel cancels every request it started.
 */
package com.bravenor.chat.advert

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.bravenor.chat.entities.AdvertDTO
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.registration.entities.TransactionResponseDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.UserManager
import io.reactivex.disposables.CompositeDisposable

class AdvertViewModel : ViewModel() {
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    private val userResponseDTO: UserResponseDTO
    private var advertRepository: AdvertRepository

    init {
        userResponseDTO = UserManager.getUserDetails()
        // Each ViewModel gets its own repository, since getInstance builds a new one around this
        // container.
        advertRepository = AdvertRepository.getInstance(compositeDisposable)
    }

    fun getAdvertList(): LiveData<DataResult<List<AdvertDTO>>> {
        return advertRepository.getAdvertList()
    }

    fun markAdvertWatched(advertId: Long, coinsEarned: Float): LiveData<DataResult<TransactionResponseDTO>> {
        return advertRepository.markAdvertWatched(advertId, coinsEarned)
    }

    override fun onCleared() {
        super.onCleared()
        // After disposal, pending requests stop and their LiveData receives nothing; the container
        // also disposes anything added later at once.
        compositeDisposable.dispose()
    }
}
