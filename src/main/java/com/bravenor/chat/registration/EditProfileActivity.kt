/*
 * Lets the signed-in user change their nickname, blockchain address, avatar and password, but only
 * after re-entering the current password. onCreate fills the form from UserManager's stored
 * details and then opens a non-cancellable password dialog. That password is checked by calling
 * the view model's login with the stored nickname, and only a result without an error dismisses
 * the dialog. Each network call first checks connectivity, shows the loading dialog, observes the
 * returned LiveData and hides the loading dialog when a result arrives. The dialog field is shared
 * by the password gate and the change-password dialog, so it refers to whichever one was created
 * last.
 */
package com.bravenor.chat.registration

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.textfield.TextInputEditText
import com.bravenor.chat.R
import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.registration.entities.ChangePasswordDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.AlertUtil
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.ImageUtil
import com.bravenor.chat.util.FileManagerUtility
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager
import de.hdodenhof.circleimageview.CircleImageView

class EditProfileActivity : AppCompatActivity() {
	/**
	 * Assigned in onCreate before setupView runs; every login, profile update and password change
	 * goes through it.
	 */
	private lateinit var registrationViewModel: RegistrationViewModel
	/**
	 * URI of the gallery image picked in onActivityResult. While it is null, updateProfileDetails
	 * sends a null image path.
	 */
	private var imagePath: Uri? = null
	/**
	 * Reassigned by both showPasswordDialog and changePasswordDialog, so each dismiss() acts on
	 * the most recently created dialog.
	 */
	private lateinit var dialog: AlertDialog

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_edit_profile)

		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
		}
		supportActionBar?.apply {
			setDisplayShowHomeEnabled(true)
		}

		registrationViewModel = ViewModelProviders.of(this).get(RegistrationViewModel::class.java)
		setupView()
		// The current password must be confirmed before the profile can be edited
		showPasswordDialog()
	}

	private fun showPasswordDialog() {
		val builder = AlertDialog.Builder(this)
		val view = layoutInflater.inflate(R.layout.dialog_enter_password, findViewById(R.id.llBase))
		builder.setView(view)
		// Back and outside taps cannot close the gate, so the only ways out are a successful check
		// or Cancel, which finishes the activity.
		builder.setCancelable(false)
		dialog = builder.create()
		dialog.show()
		val etPassword = view.findViewById<EditText>(R.id.etPassword)
		view.findViewById<View>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// Trimmed first, so input made only of spaces counts as blank and never reaches
				// the server.
				val password = etPassword.text.toString().trim()
				if (password.isBlank()) {
					showMessage(R.string.please_enter_your_password)
				} else {
					validatePassword(password)
				}
			}

		})

		view.findViewById<View>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				finish()
			}
		})
	}

	private fun validatePassword(password: String) {
		if (AppUtil.isNetworkAvailable()) {
			showLoadingDialog()
			// Uses the stored nickname rather than the form field, because the form has not been
			// saved at this point.
			registrationViewModel.loginUser(
				UserManager.getUserDetails().nickName,
				password
			).observe(this, object : Observer<DataResult<UserResponseDTO>> {
				override fun onChanged(result: DataResult<UserResponseDTO>?) {
					hideLoadingDialog()
					// A null result is handled the same way as an error: the gate stays open and
					// an invalid-password message is shown.
					result?.let {
						if (it.error == null) {
							dialog.dismiss()
						} else {
							showMessage(R.string.str_invalid_password)
						}
					} ?: run {
						showMessage(R.string.str_invalid_password)
					}
				}
			})
		} else {
			showMessage(R.string.internet_error)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// The toolbar's up arrow behaves exactly like the back button.
			android.R.id.home -> {
				onBackPressed()
				return true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	private fun setupView() {
		// The remote avatar is only requested when a stored name exists; otherwise the layout's
		// own image stays.
		if (!TextUtility.isEmpty(UserManager.getUserDetails().avtar)) {
			Glide.with(XPrivateChatApp.xPrivateChatApp)
				.load(
					String.format(
						XPrivateChatRestAdapter.xPrivateService.baseUrl().toString() + "/users/download-avtar/%s",
						UserManager.getUserDetails().avtar
					)
				)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.centerCrop()
				.placeholder(R.drawable.user).into(findViewById<CircleImageView>(R.id.ivAvtar))
		}

		val etBlockchainAddr = findViewById<TextInputEditText>(R.id.etBlockchainAddr)
		etBlockchainAddr.setText(UserManager.getUserDetails().blockChainAddr)
		val tvChangePassword = findViewById<TextView>(R.id.tvChangePassword)
		tvChangePassword.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				changePasswordDialog()
			}
		})
		val etNickName = findViewById<TextInputEditText>(R.id.etNickName)
		etNickName.setText(UserManager.getUserDetails().nickName)
		val ivAvtar = findViewById<CircleImageView>(R.id.ivAvtar)
		ivAvtar.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// Runtime permission checks only exist from API 23. On older versions the gallery
				// opens directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						openGallery()
					} else {
						// The answer arrives in onRequestPermissionsResult under
						// GALLERY_REQUEST_CODE, which opens the gallery only if access was
						// granted.
						ActivityCompat.requestPermissions(
							this@EditProfileActivity,
							arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
							GALLERY_REQUEST_CODE
						)
					}
				} else {
					openGallery()
				}
			}

		})
		val btnSave = findViewById<Button>(R.id.btnSave)
		btnSave.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				updateProfileDetails()
			}
		})
	}


	private fun updateProfileDetails() {
		val etNickName = findViewById<TextInputEditText>(R.id.etNickName)
		val nickName: String = etNickName.text.toString()
		val etBlockchainAddr = findViewById<TextInputEditText>(R.id.etBlockchainAddr)
		val blockchainAddr: String = etBlockchainAddr.text.toString()
		var imagePathString: String? = null
		imagePath?.let {
			// The picked URI goes through FileManagerUtility.getPath and, if that gives a path,
			// through the resize step with the name "prof_pic.jpg". A null at either step shows an
			// image error and returns before any field is validated.
			val path = FileManagerUtility.getPath(this, imagePath!!)
			imagePathString = path?.let { ImageUtil.resizeAndCompressImageBeforeSend(
				this,
				it,
				"prof_pic.jpg"
			) }
			if (imagePathString == null) {
				showMessage(R.string.str_image_select)
				return
			}
		}

		// Runs only after the image step has succeeded or been skipped.
		if (validateFields(nickName, blockchainAddr)) {
			if (AppUtil.isNetworkAvailable()) {
				showLoadingDialog()
				registrationViewModel.updateUserProfileDetails(
					nickName,
					blockchainAddr,
					imagePathString
				).observe(this, object : Observer<DataResult<UserResponseDTO>> {
					override fun onChanged(result: DataResult<UserResponseDTO>?) {
						hideLoadingDialog()
						result?.let {
							if (it.error == null) {
								showMessage(R.string.str_profile_updated)
								// Tells the calling activity that the profile changed before this
								// screen closes.
								setResult(Activity.RESULT_OK)
								finish()
							} else {
								// Every error, and a null result, is reported with the
								// nickname-taken message.
								showMessage(R.string.str_error_nickname_taken)
							}
						} ?: run {
							showMessage(R.string.str_error_nickname_taken)
						}
					}
				})
			} else {
				showMessage(R.string.internet_error)
			}
		}
	}

	private fun changePasswordDialog() {
		val builder = AlertDialog.Builder(this)
		val view = layoutInflater.inflate(R.layout.dialog_change_password, findViewById(R.id.llBase))
		builder.setView(view)
		// Unlike the password gate, this dialog can be dismissed with back, leaving the profile
		// screen usable.
		builder.setCancelable(true)
		dialog = builder.create()
		dialog.show()

		val etCurrentPassword = view.findViewById<EditText>(R.id.etCurrentPassword)
		val etNewPassword = view.findViewById<EditText>(R.id.etNewPassword)
		val etConfirmPassword = view.findViewById<EditText>(R.id.etConfirmPassword)
		view.findViewById<View>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				val currentPassword = etCurrentPassword.text.toString().trim()
				val newPassword = etNewPassword.text.toString().trim()
				val confirmPassword = etConfirmPassword.text.toString().trim()

				// The server is called only when every local rule in validateInput passes.
				if (validateInput(currentPassword, newPassword, confirmPassword)) {
					changePassword(currentPassword, newPassword)
				}
			}

		})
	}

	private fun changePassword(currentPassword: String, newPassword: String) {
		if (AppUtil.isNetworkAvailable()) {
			showLoadingDialog()
			registrationViewModel.changePassword(currentPassword, newPassword)
				.observe(this, object : Observer<DataResult<ChangePasswordDTO>> {
				override fun onChanged(result: DataResult<ChangePasswordDTO>?) {
					hideLoadingDialog()
					result?.let {
						if (it.error == null) {
							// Closes the change-password dialog, because it was the last one
							// assigned to dialog.
							dialog.dismiss()
							showMessage(R.string.str_password_changed)
						} else {
							showMessage(R.string.str_error_changing_password)
						}
					} ?: run {
						showMessage(R.string.str_error_changing_password)
					}
				}
			})
		} else {
			showMessage(R.string.internet_error)
		}
	}

	/**
	 * Rules are checked in order, and only the first failure is shown. For example, "ab cde" fails
	 * the space check before the length check, and "abcd" fails with a length of 4, below the
	 * minimum of 5. The new password is trimmed before this runs, so leading and trailing spaces
	 * never trigger the space rule.
	 */
	private fun validateInput(
		currentPassword: String,
		newPassword: String,
		confirmPassword: String
	): Boolean {
		if (currentPassword.isBlank()) {
			this.showMessage(R.string.str_current_password)
			return false
		} else if (newPassword.isBlank()) {
			this.showMessage(R.string.str_new_password)
			return false
		} else if (confirmPassword.isBlank()) {
			this.showMessage(R.string.str_confirm_password)
			return false
		} else if (newPassword.contains(" ")) {
			this.showMessage(R.string.str_error_pwd_invalid)
			return false
		} else if (newPassword.length < 5) {
			this.showMessage(R.string.str_error_pwd_length)
			return false
		} else if (confirmPassword != newPassword) {
			this.showMessage(R.string.str_error_repass)
			return false
		} else {
			return true;
		}
	}

	private fun openGallery() {
		// Picks from the external image store. Wrapping the intent in a chooser lets the user
		// choose which app handles it.
		val imageIntent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		imageIntent.setType("image/*");
		startActivityForResult(
			Intent.createChooser(
				imageIntent,
				getString(R.string.str_select_image_msg)
			), SELECT_IMAGE_REQUEST_CODE
		);
	}

	/**
	 * Only a successful result for SELECT_IMAGE_REQUEST_CODE is used. The preview updates at once,
	 * but the image is only processed and sent when Save is pressed.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
					val imgData = data?.data
					val ivAvtar = findViewById<CircleImageView>(R.id.ivAvtar)
					imgData?.let {
						ivAvtar.setImageURI(it)
						imagePath = it
					}
				}
			} catch (ex: Exception) {
				ex.stackTrace
			}
		}
	}

	/**
	 * Checks run in order: nickname empty, nickname format, address empty, address format. The
	 * first failure shows its message and stops the save.
	 */
	private fun validateFields(nickName: String, blockchainAddr: String): Boolean {
		if (TextUtility.isEmpty(nickName)) {
			this.showMessage(R.string.str_error_nickname)
			return false
		} else if (!AppUtil.validateUsername(nickName)) {
			this.showMessage(R.string.str_error_valid_username)
			return false
		} else if (TextUtility.isEmpty(blockchainAddr)) {
			this.showMessage(R.string.str_error_blockchain_addr)
			return false
		} else if (!AppUtil.validateInputAddress(blockchainAddr)) {
			this.showMessage(R.string.str_invalid_blockchain_addr)
			return false
		} else {
			return true;
		}
	}

	private fun showLoadingDialog() {
		AlertUtil.showLoadingDialog(this, getString(R.string.str_please_wait))
	}

	private fun hideLoadingDialog() {
		AlertUtil.hideLoadingDialog()
	}

	private fun showMessage(resourceId: Int) {
		AlertUtil.showToast(this, resourceId)
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == GALLERY_REQUEST_CODE) {
			// If the permission is denied or the request is interrupted with empty results,
			// nothing happens and no message is shown.
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openGallery()
			}
		}
	}

	/**
	 * SELECT_IMAGE_REQUEST_CODE matches the gallery result in onActivityResult.
	 * GALLERY_REQUEST_CODE matches the storage permission answer.
	 */
	companion object {
		const val SELECT_IMAGE_REQUEST_CODE = 1
		const val CAPTURE_IMAGE_REQUEST_CODE = 2
		const val GALLERY_REQUEST_CODE = 100
	}
}
