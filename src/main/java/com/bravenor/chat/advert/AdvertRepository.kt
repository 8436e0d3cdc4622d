/*
 * Fetches adverts and records watched adverts through web service interfaces, wrapping each result
 * or error in a DataResult posted to a fresh LiveData. Network work runs on the io scheduler and
 * results come back on the main thread, where LiveData values may be set. Every subscription goes
 * into the caller's CompositeDisposable, so disposing it cancels pending requests, and their
 * LiveData then never receives a value.
 */
package com.bravenor.chat.advert

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bravenor.chat.advert.api.AdvertWebService
import com.bravenor.chat.entities.AdvertDTO
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.registration.api.RegistrationWebService
import com.bravenor.chat.registration.entities.TransactionRequestDTO
import com.bravenor.chat.registration.entities.TransactionResponseDTO
import com.bravenor.chat.util.UserManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class AdvertRepository {

    private val compositeDisposable: CompositeDisposable

    companion object {
        /**
         * Created once when the companion is first used and shared by every repository instance.
         */
        val advertWebService: AdvertWebService = XPrivateChatRestAdapter.advertService.create(AdvertWebService::class.java)
        val registrationWebService: RegistrationWebService = XPrivateChatRestAdapter.xPrivateService.create(RegistrationWebService::class.java)

        /**
         * Returns a new repository on each call, not a shared one, bound to the given disposable
         * container.
         */
        fun getInstance(compositeDisposable: CompositeDisposable): AdvertRepository {
            return AdvertRepository(compositeDisposable);
        }
    }

    private constructor(compositeDisposable: CompositeDisposable) {
        this.compositeDisposable = compositeDisposable
    }

    fun getAdvertList() : LiveData<DataResult<List<AdvertDTO>>> {
        val userDetails = UserManager.getUserDetails()
        val deviceID: String = UserManager.getDeviceId()

        val data = MutableLiveData<DataResult<List<AdvertDTO>>>()
        compositeDisposable.add(advertWebService.getAdvertList(userDetails.userId, deviceID).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    run {
                        data.setValue(DataResult(result))
                    }
                }, { throwable ->
                    run {
                        data.setValue(DataResult(null, throwable))
                    }
                }, {
                    // If the source completes without emitting, observers get an empty list rather
                    // than no value.
                    data.setValue(DataResult(ArrayList<AdvertDTO>()))
                }))

        return data
    }

    fun markAdvertWatched(advertId: Long, coinsEarned: Float): LiveData<DataResult<TransactionResponseDTO>> {
        val userDetails = UserManager.getUserDetails()
        val deviceID: String = UserManager.getDeviceId()
        val data = MutableLiveData<DataResult<TransactionResponseDTO>>()
        // The transaction is saved only after marking the advert viewed succeeds; that response
        // body is ignored, the advert id is sent as a string, and a failure in either call reaches
        // the error handler below.
        compositeDisposable.add(advertWebService.markAdvertViewed(advertId, userDetails.userId, deviceID).flatMap(object : Function<ResponseBody, Single<TransactionResponseDTO>> {
            override fun apply(t: ResponseBody): Single<TransactionResponseDTO> {
                val transactionRequestDTO: TransactionRequestDTO = TransactionRequestDTO(userDetails.userId, advertId.toString(), coinsEarned, UserManager.getDeviceId())
                return registrationWebService.saveTransactionDetails(transactionRequestDTO)
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    run {
                        // The cached user details get the returned wallet balance and are saved
                        // before the value is posted, so observers that read UserManager see the
                        // new balance.
                        userDetails.walletBalance = result.walletBalance
                        UserManager.saveUserDetails(userDetails)
                        data.setValue(DataResult(result))
                    }
                } , { throwable ->
                    run {
                        data.setValue(DataResult(null, throwable))
                    }
        }))
        return data
    }
}
