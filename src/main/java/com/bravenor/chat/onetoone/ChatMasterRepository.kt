/*
 * Fetches the chat record for a sender and receiver pair from the REST service, stores it locally
 * and publishes the stored row through LiveData. The companion builds the REST service and the
 * database repository once, on first use of the class. Each instance keeps only the
 * CompositeDisposable its caller owns, so disposing that container cancels the requests started
 * here.
 */
package com.bravenor.chat.onetoone

import androidx.lifecycle.MutableLiveData
import com.bravenor.chat.db.entities.ChatMaster
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.onetoone.api.UserChatService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

class ChatMasterRepository private constructor(compositeDisposable: CompositeDisposable){

    private val compositeDisposable : CompositeDisposable

    init {
        this.compositeDisposable = compositeDisposable
    }

    companion object {

        val userChatService : UserChatService

        val chatMasterDatabaseRepository : ChatMasterDatabaseRepository

        init {
            userChatService = XPrivateChatRestAdapter.xPrivateService.create(UserChatService::class.java)
            chatMasterDatabaseRepository = ChatMasterDatabaseRepository.getInstance()
        }

        fun getInstance(compositeDisposable: CompositeDisposable) : ChatMasterRepository {
            return ChatMasterRepository(compositeDisposable)
        }
    }

    fun getChatMasterDetails(sender: Long, receiver: Long) : MutableLiveData<DataResult<ChatMaster>> {
        val chatMasterLiveData : MutableLiveData<DataResult<ChatMaster>> = MutableLiveData<DataResult<ChatMaster>>()
        // The network call and both database steps run on an io thread inside map; only the
        // LiveData update runs on the main thread, where setting value is allowed.
        compositeDisposable.add(
        userChatService.getChatMasterDetails(sender, receiver).subscribeOn(Schedulers.io()).map { chatMasterDto ->
            // Store the chat locally, then return the stored record for the receiver
            val chatMaster = ChatMaster(chatMasterDto.id, receiver, Calendar.getInstance().timeInMillis, false, Calendar.getInstance().timeInMillis)
            chatMasterDatabaseRepository.saveChatMaster(chatMaster)
            // Returns the row read back by receiver id, not the object just built; if that read
            // gives null, RxJava 2's map rejects it and the error branch sets DataResult(null,
            // error).
            chatMasterDatabaseRepository.getChatDetails(receiver)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({chatMaster -> chatMasterLiveData.value = DataResult(chatMaster)}, {error -> chatMasterLiveData.value = DataResult(null, error)})
        )
        // Returned before the request finishes; observers get a single value, either success or
        // error, once the subscription delivers.
        return chatMasterLiveData
    }
}
