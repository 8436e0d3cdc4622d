/*
 * Exposes registration, login, profile, terms-acceptance and password-change calls to screens as
 * LiveData, forwarding each one to a RegistrationRepository that is obtained with this ViewModel's
 * own CompositeDisposable. The user details are read once from UserManager when the ViewModel is
 * built, and their userId is attached to the profile and terms calls. Clearing the ViewModel
 * disposes the shared disposable, which ends any subscriptions the repository added to it.
 */
package com.bravenor.chat.registration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.registration.entities.ChangePasswordDTO
import com.bravenor.chat.registration.entities.TncDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.UserManager
import io.reactivex.disposables.CompositeDisposable

class RegistrationViewModel:ViewModel(){

    /**
     * Handed to the repository at construction and disposed in onCleared, so it lives exactly as
     * long as this ViewModel.
     */
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Captured once at construction; every later profile or terms call reuses this object's
     * userId.
     */
    private val userResponseDTO: UserResponseDTO = UserManager.getUserDetails()
    private var registrationRepository: RegistrationRepository = RegistrationRepository.getInstance(compositeDisposable)

    fun loginUser(blockChainAddr:String,password:String):LiveData<DataResult<UserResponseDTO>>{
        return registrationRepository.getUserByAddrAndPass(blockChainAddr,password)
    }

    fun registerUser(blockChainAddr:String,password:String):LiveData<DataResult<UserResponseDTO>>{
        return registrationRepository.registerUser(blockChainAddr,password)
    }

    fun updateUserProfileDetails(nickName:String,blockchainAddr:String,profilePicURL:String?):LiveData<DataResult<UserResponseDTO>>{
       // A non-null picture URL selects the call that saves avatar and nickname together, while
       // null saves only the nickname.
       return if(profilePicURL != null) {
            registrationRepository.saveNickNameAndAvtar(userResponseDTO.userId,nickName,blockchainAddr,profilePicURL)
        } else{
            registrationRepository.saveNickName(userResponseDTO.userId,blockchainAddr,nickName)
        }
    }

    fun saveTncDetails(tncVersion:String):LiveData<DataResult<TncDTO>>{
        return registrationRepository.saveTncDetails(userResponseDTO.userId,tncVersion)
    }

    override fun onCleared() {
        super.onCleared()
        this.compositeDisposable.dispose()
    }

    fun changePassword(currentPassword: String, newPassword: String): MutableLiveData<DataResult<ChangePasswordDTO>> {
        return registrationRepository.changePassword(currentPassword, newPassword)
    }
}
