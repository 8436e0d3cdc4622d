/*
 * Wraps the registration and account REST calls in RxJava chains that run on the IO scheduler and
 * deliver on the Android main thread. Most methods return a new MutableLiveData that gets one
 * DataResult, holding either the response or the error. On success, calls that return user details
 * first store them through UserManager, so observers that read UserManager see the updated
 * details. Every subscription is added to the CompositeDisposable given to getInstance, so
 * disposing that container cancels any pending requests. All instances share one web service proxy
 * from the companion object.
 */
package com.bravenor.chat.registration

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bravenor.chat.firebase.CloudTokenHelper
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.registration.api.RegistrationWebService
import com.bravenor.chat.registration.entities.ChangePasswordDTO
import com.bravenor.chat.registration.entities.DeviceToken
import com.bravenor.chat.registration.entities.LoginRequestDTO
import com.bravenor.chat.registration.entities.PlatformType
import com.bravenor.chat.registration.entities.RegisterRequestDTO
import com.bravenor.chat.registration.entities.TncDTO
import com.bravenor.chat.registration.entities.UpdateUserRequestDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The constructor is private, so instances come only from getInstance, which builds a new
 * repository on each call and never caches one.
 */
class RegistrationRepository private constructor(private val compositeDisposable: CompositeDisposable) {

    fun getUserByAddrAndPass(blockChainAddr: String, password: String): LiveData<DataResult<UserResponseDTO>> {
        val liveData = MutableLiveData<DataResult<UserResponseDTO>>()
        // LoginRequestDTO takes the password first and the address second, which is the reverse of
        // this method's parameters.
        val requestDTO = LoginRequestDTO(password, blockChainAddr)
        compositeDisposable.add(registrationWebService.loginUser(requestDTO)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    UserManager.saveUserDetails(result)
                    liveData.value = DataResult(result)
                }, { exception ->
                    liveData.value = DataResult(error = exception)
                }))
        return liveData
    }

    fun registerUser(blockChainAddr: String, password: String): LiveData<DataResult<UserResponseDTO>> {
        val liveData = MutableLiveData<DataResult<UserResponseDTO>>()
        // The request includes the device id held by UserManager along with the credentials.
        val registerRequestDTO = RegisterRequestDTO(password, blockChainAddr, UserManager.getDeviceId())
        compositeDisposable.add(registrationWebService.registerUser(registerRequestDTO)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    UserManager.saveUserDetails(result)
                    // The server's deviceAlreadyRegistered flag is copied into UserManager so
                    // other code can read it later.
                    UserManager.deviceAlreadyRegistered = result.deviceAlreadyRegistered
                    liveData.value = DataResult(result)
                }, { exception ->
                    liveData.value = DataResult(error = exception)
                }))
        return liveData
    }

    fun saveNickName(userId: Long, blockchainAddr: String, nickName: String): LiveData<DataResult<UserResponseDTO>> {
        // Reuses the stored avatar so a nickname-only update still sends it; if TextUtility
        // reports it empty, an empty string is sent.
        val avtarPath = if (!TextUtility.isEmpty(UserManager.getUserDetails().avtar))
            UserManager.getUserDetails().avtar
        else
            ""
        val liveData = MutableLiveData<DataResult<UserResponseDTO>>()
        val nickNameDTO = UpdateUserRequestDTO(userId, nickName, avtarPath, blockchainAddr)
        compositeDisposable.add(registrationWebService.updateUserDetails(nickNameDTO).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    UserManager.saveUserDetails(result)
                    liveData.value = DataResult(result)
                }, { exception ->
                    liveData.value = DataResult(error = exception)
                }))
        return liveData
    }

    fun saveNickNameAndAvtar(userId: Long, nickName: String, blockchainAddr: String, avtar: String): LiveData<DataResult<UserResponseDTO>> {
        val liveData = MutableLiveData<DataResult<UserResponseDTO>>()
        val file = File(avtar)
        val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
        val body = MultipartBody.Part.createFormData("file", file.name, requestBody)

        // flatMap runs the steps in order: the upload finishes first and its returned fileName
        // becomes the avatar in the update request. If the upload fails, the update is never sent
        // and the error goes to the error handler.
        compositeDisposable.add(registrationWebService.uploadImage(body, userId)
                .flatMap { uploadAvtarResponseDTO ->
                    val nickNameAndAvtarDTO = UpdateUserRequestDTO(userId, nickName,
                            uploadAvtarResponseDTO.fileName, blockchainAddr)
                    registrationWebService.updateUserDetails(nickNameAndAvtarDTO)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    UserManager.saveUserDetails(result)
                    liveData.value = DataResult(result)
                }, { exception ->
                    liveData.value = DataResult(error = exception)
                }))
        return liveData
    }

    fun saveTncDetails(userId: Long, tncVersion: String): LiveData<DataResult<TncDTO>> {
        val liveData = MutableLiveData<DataResult<TncDTO>>()
        val tncDTO = TncDTO(userId, tncVersion)
        compositeDisposable.add(registrationWebService.saveTncDetails(tncDTO).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val userDTO = UserManager.getUserDetails()
                    userDTO.tncVersion = result.tncVersion
                    UserManager.saveUserDetails(userDTO)
                    liveData.value = DataResult(result)
                }, { exception ->
                    liveData.value = DataResult(error = exception)
                }))
        return liveData
    }

    fun registerDeviceDetails(token: String, deviceId: String) {
        // The userId comes from the stored user details, so those details must be saved first, for
        // example by login or registration.
        val device = DeviceToken(3.toString(), deviceId,
                Build.MANUFACTURER, Build.MODEL, PlatformType.ANDROID, token, Build.VERSION.CODENAME,
                Build.VERSION.RELEASE, UserManager.getUserDetails().userId)
        compositeDisposable.add(registrationWebService.registerDevice(device).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The registration status is set to true only on success. Errors are only
                    // printed, so the status is left unchanged and the caller gets no result.
                    CloudTokenHelper.cloudTokenHelper.setDeviceRegistrationStatus(true)
                }, { it.printStackTrace() }))
    }
    fun changePassword(currentPassword:String,newPassword:String): MutableLiveData<DataResult<ChangePasswordDTO>>
    {
        val userDTO = UserManager.getUserDetails()
        val result=MutableLiveData<DataResult<ChangePasswordDTO>>();
        // subscribeOn applies to the whole chain wherever it appears, so the request still runs on
        // the IO scheduler and the result still arrives on the main thread. Unlike the other user
        // calls, this one does not update UserManager.
        compositeDisposable.add(registrationWebService.changePassword(ChangePasswordDTO(userDTO.userId,currentPassword,newPassword))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        {
                            result.value = DataResult(it)
                        },
                        {
                            result.value = DataResult(error = it)
                        }

                )
        )

        return result
    }
    companion object {
        fun getInstance(compositeDisposable: CompositeDisposable) = RegistrationRepository(compositeDisposable)
        /**
         * The proxy is created once, when the companion object is first used, and is then shared
         * by every repository instance.
         */
        val registrationWebService: RegistrationWebService = XPrivateChatRestAdapter.xPrivateService
                .create(RegistrationWebService::class.java)
    }
}
