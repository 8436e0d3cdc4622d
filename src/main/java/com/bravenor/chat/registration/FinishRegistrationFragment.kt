/*
 * Finishes sign-up by collecting a nickname and an optional avatar picture, sending them through
 * RegistrationViewModel and then moving to the next step. Tapping the avatar asks for storage read
 * permission where needed and opens an image picker. The picked Uri comes back in
 * onActivityResult, where it is shown in the avatar view and kept in that view's tag. The save
 * button reads the tag, turns the Uri into a resized image path, validates the nickname and
 * observes the ViewModel's result. On success, navigateToNextScreen may send the push token and
 * then shows either a dialog leading to the terms screen or the congratulations fragment.
 */
package com.bravenor.chat.registration

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.firebase.CloudTokenHelper
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.CrashManager
import com.bravenor.chat.util.FileManagerUtility
import com.bravenor.chat.util.FragmentUtility
import com.bravenor.chat.util.ImageUtil
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Finish registration process by providing username and avtar for user.
 *
 */
class FinishRegistrationFragment : BaseFragment() {

    /**
     * The factory attaches the given bundle as the fragment's arguments; the constants are request
     * codes matched later against results.
     */
    companion object {
        public fun newInstance(bundle: Bundle): FinishRegistrationFragment {
            val fragment = FinishRegistrationFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * SELECT_IMAGE_REQUEST_CODE is checked in onActivityResult, while
         * CAPTURE_IMAGE_REQUEST_CODE serves in openCamera both as a permission request code and as
         * an activity request code.
         */
        const val SELECT_IMAGE_REQUEST_CODE = 1
        const val CAPTURE_IMAGE_REQUEST_CODE = 2
    }

    /**
     * Assigned in onActivityCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var registrationViewModel: RegistrationViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity is not a RegistrationActivity.
        setActivity(context as RegistrationActivity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment, not to the activity,
        // so other fragments get their own instance.
        registrationViewModel = ViewModelProviders.of(this).get(RegistrationViewModel::class.java)
    }

    internal fun navigateToNextScreen() {
        // The token is sent only when the user is registered, the token has not reached the server
        // yet, and both device id and device token are non-empty.
        if (CloudTokenHelper.cloudTokenHelper.isUserRegistered() && !CloudTokenHelper.cloudTokenHelper.isTokenRegisteredToServer()
            && !TextUtility.isEmpty(UserManager.getDeviceId()) && !TextUtility.isEmpty(UserManager.getDeviceToken())
        ) {
            CloudTokenHelper.cloudTokenHelper.registerTokenToServer(UserManager.getDeviceToken(), UserManager.getDeviceId())
        }

        // An already-registered device gets a dialog whose continue button leads to the terms
        // screen; otherwise the congratulations fragment replaces this one.
        if (UserManager.deviceAlreadyRegistered) {
            AlertDialog.Builder(getCurrentActivity()).setTitle(R.string.app_name).setMessage(R.string.device_already_registered)
                .setPositiveButton(R.string.str_continue, { dialog, which ->
                    gotoTnCAcceptScreen()
                }).show()
        } else {
            FragmentUtility.showFragment(getCurrentActivity(), this, CongratsFragment.newInstance(Bundle()), false)
        }
    }

    private fun gotoTnCAcceptScreen() {
        startActivity(Intent(getCurrentActivity(), TncActivity::class.java))
        // Finishing the registration activity keeps the back button from returning to this screen.
        getCurrentActivity().finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_finish_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<CircleImageView>(R.id.ivAvtar).setOnClickListener {
            // Runtime permission checks apply from API 23; older versions hold the permission from
            // install, so the gallery opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = getCurrentActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 must match the check in onRequestPermissionsResult, which
                    // opens the gallery once permission is granted.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 100)
                } else {
                    openGallery()
                }
            } else {
                openGallery()
            }

        }
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            val etNickName: EditText = view.findViewById<EditText>(R.id.etNickName)
            val nickName: String = etNickName.text.toString().trim()
            // Stays null when no picture was picked, and the profile update is then sent without
            // an image.
            var imgPath: String? = null
            val ivAvtar: CircleImageView = view.findViewById<CircleImageView>(R.id.ivAvtar)
            // The tag is only set after a successful pick in onActivityResult, so a null tag means
            // no avatar was chosen.
            if (ivAvtar.tag != null) {
                val outPutUri: Uri = view.findViewById<CircleImageView>(R.id.ivAvtar).tag as Uri
                val path: String? = FileManagerUtility.getPath(getCurrentActivity(), outPutUri)
                // A null path skips resizing. Either a null path or a null resize result leaves
                // imgPath null, which shows the image message and aborts the save.
                imgPath = path?.let { ImageUtil.resizeAndCompressImageBeforeSend(getCurrentActivity(), it, "prof_pic.jpg") }
                if (imgPath == null) {
                    showMessage(R.string.str_image_select)
                    return@setOnClickListener
                }
            }
            // Nickname validation runs after image handling, so an image problem is reported
            // before any nickname error.
            if (validateFields(nickName)) {
                if (AppUtil.isNetworkAvailable()) {
                    showLoadingDialog()
                    // The fragment is the lifecycle owner. A null result or any non-null error is
                    // reported as the nickname-taken message, whatever the actual cause.
                    registrationViewModel.updateUserProfileDetails(nickName, UserManager.getUserDetails().blockChainAddr, imgPath).observe(this,
                        Observer { userResponse: DataResult<UserResponseDTO>? ->
                            if (userResponse != null && userResponse.error == null) {
                                hideLoadingDialog()
                                navigateToNextScreen()
                            } else {
                                hideLoadingDialog()
                                showMessage(R.string.str_error_nickname_taken)
                            }
                        }
                    )
                } else {
                    showMessage(R.string.internet_error)
                }
            }
        }
    }

    private fun openGallery() {
        val intent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setType("image/*")
        // The chooser's result returns to onActivityResult under SELECT_IMAGE_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.str_select_image_msg)), SELECT_IMAGE_REQUEST_CODE)
    }

    private fun openCamera() {
        // Check for the camera permission
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is requested through the activity rather than the fragment, with
            // CAPTURE_IMAGE_REQUEST_CODE as the request code.
            ActivityCompat.requestPermissions(
                getCurrentActivity(),
                arrayOf(Manifest.permission.CAMERA), CAPTURE_IMAGE_REQUEST_CODE
            )
        } else {
            try {
                val intent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // If no app can handle image capture, nothing is launched and no message is shown.
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    var outPutUri: Uri? = null
                    // If building the output Uri throws, the error is logged and the intent goes
                    // out without EXTRA_OUTPUT.
                    try {
                        outPutUri = FileManagerUtility.getCaptureImageOutputUri(context!!)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri)
                    } catch (ex: Exception) {
                        CrashManager.logError(ex)
                    }

                    // On API 21 and below, the ClipData plus grant flags give the camera app read
                    // and write access to the output Uri.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        intent.clipData = ClipData.newRawUri("", outPutUri)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE)
                }
            } catch (ex: Exception) {
                CrashManager.logError(ex)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful gallery picks are handled; cancelled picks and other request codes are
        // ignored.
        if (requestCode == SELECT_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                val outPutUri: Uri? = data?.data
                if (outPutUri != null) {
                    view!!.findViewById<CircleImageView>(R.id.ivAvtar).setImageURI(outPutUri)
                    // The tag carries the Uri to the save button's click handler.
                    view!!.findViewById<CircleImageView>(R.id.ivAvtar).tag = outPutUri
                }
            } catch (ex: Exception) {
                CrashManager.logError(ex)
            }
        }
    }

    /**
     * Returns true only if the nickname is non-empty and passes AppUtil.validateUsername. The
     * first failing check shows its message and stops the later checks.
     */
    internal fun validateFields(nickName: String): Boolean {
        if (TextUtility.isEmpty(nickName)) {
            showMessage(R.string.str_error_nickname)
            return false
        }

        if (!AppUtil.validateUsername(nickName)) {
            showMessage(R.string.str_error_valid_username)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Does nothing on denial or an empty result array; only a grant for request 100 reopens
        // the gallery.
        if (requestCode == 100) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            }
        }
    }
}
