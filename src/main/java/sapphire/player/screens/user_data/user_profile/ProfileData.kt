/*
 * Shows a profile screen built from a JSON user passed in the launching intent, and lets the user
 * rename, change the avatar or log out. Rename and image-picker results both come back through
 * onActivityResult: a successful rename result is matched first, and every other result goes to
 * EasyImage. A picked image is shown at once, then decoded, scaled, PNG-encoded and sent as a
 * Base64 data URI to the network service off the main thread. Logging out removes the stored token
 * and restarts the app's launch task, ending the process.
 */
package sapphire.player.screens.user_data.user_profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions

import java.io.ByteArrayOutputStream
import java.io.File

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.aprilapps.easyphotopicker.ChooserType
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

import sapphire.player.R
import sapphire.player.extensions.snackbar
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.user.AvatarData
import sapphire.player.model.user.UserProfile
import sapphire.player.network.services.NetworkService
import sapphire.player.screens.offer.PublicOfferDialogFragment
import sapphire.player.screens.username.UsernameActivity

import timber.log.Timber

class ProfileData : AppCompatActivity() {

    /**
     * Filled by the init block during construction, so App.networkComponent must already exist
     * when Android creates this activity.
     */
    @Inject
    lateinit var networkService: NetworkService

    /**
     * Lazy, so the builder runs on first use and never before the activity is constructed; it is
     * set to single selection from camera or gallery.
     */
    private val easyImage: EasyImage by lazy {
        EasyImage.Builder(this)
            .allowMultiple(false)
            .setChooserType(ChooserType.CAMERA_AND_GALLERY)
            .build()
    }
    /**
     * Marks the rename request so its result is told apart from picker results.
     */
    private val userNameRequestCode = 105

    init {
        App.networkComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        initData()
    }

    private fun initData() {
        back?.let {
            it.setOnClickListener {
                finish()
            }
        }
        // The string resource holds link markup; LinkMovementMethod makes those links clickable.
        rateApp.text = Html.fromHtml(getString(R.string.like_market_link))
        rateApp.movementMethod = LinkMovementMethod.getInstance()

        tg.text = Html.fromHtml(getString(R.string.telegram_link))
        tg.movementMethod = rateApp.movementMethod

        val profileData = intent.getStringExtra("user_data")
        // The parsed user may be null, so every field below is read with a safe call.
        val data = Gson().fromJson(profileData, UserProfile::class.java)
        userName.text = data?.name
        userPhone.text = "+${data?.phone}"
        nameAlso.text = data?.name
        phoneAlso.text = "+${data?.phone}"

        // The current name is passed in, and the edited name comes back as the "DATA" extra.
        nameTab.setOnClickListener {
            startActivityForResult(UsernameActivity.createIntent(this, userName.text.toString()), userNameRequestCode)
        }
        button.setOnClickListener {
            PublicOfferDialogFragment().show(supportFragmentManager, null)
        }

        // The initial avatar is loaded without cropping, unlike a freshly picked one.
        Glide
            .with(userImage)
            .load(data?.image)
            .into(userImage)
        userImage.setOnClickListener {
            pickImage()
        }

        logout.setOnClickListener {
            AlertDialog.Builder(it.context)
                .setMessage("Выйти из аккаунта?")
                .setPositiveButton(R.string.btnOk,
                    DialogInterface.OnClickListener { dialog, id ->
                        prefs.removeToken()
                        // The restart runs 200 ms later, outside the dialog's click callback.
                        it.postDelayed({
                            triggerRebirth(it.context)
                        }, 200)
                    }
                )
                .setNegativeButton(R.string.btnCancel, null)
                .create()
                .show()
        }

    }

    /**
     * The chooser opens only once both camera and storage permissions are granted.
     */
    private fun pickImage() = runWithPermissions(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) {
        easyImage.openChooser(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled rename does not match here and falls through to EasyImage.
        if (requestCode == userNameRequestCode && resultCode == Activity.RESULT_OK) {
            val name = data?.getStringExtra("DATA")
            userName.text = name
            nameAlso.text = name
        } else {
            easyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onMediaFilesPicked(imageFiles: Array<out MediaFile>, source: MediaSource) {
                    // With multiple selection off, only the first file matters; an empty array
                    // leaves the avatar unchanged.
                    val image = imageFiles.firstOrNull()
                    if (image != null) {
                        Glide
                            .with(userImage)
                            .load(image.file)
                            .circleCrop()
                            .into(userImage)

                        loadImageToBase64(image.file)
                    }
                }
            })
        }
    }

    /**
     * makeRestartActivityTask starts the launcher activity as the root of a cleared task, and
     * exit(0) then kills the process so all in-memory state is rebuilt.
     */
    fun triggerRebirth(context: Context) {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        val componentName = intent?.component
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        context.startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }

    private fun loadImageToBase64(file: File) {
        // Launched in lifecycleScope, so the upload is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            var resizeBitmap: Bitmap
            val output = ByteArrayOutputStream()
            withContext(Dispatchers.IO) {
                try {
                    // If decoding returns null, passing it to resizeBitmap's non-null parameter
                    // throws, which lands in the catch below.
                    val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                    resizeBitmap = resizeBitmap(myBitmap)
                    // PNG is lossless, so the quality value 100 has no effect.
                    resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                    val byteArray = output.toByteArray()
                    val resp = Base64.encodeToString(byteArray, Base64.DEFAULT)

                    // The data URI prefix names PNG to match the compression format above.
                    networkService.changeAvatar(BaseRequestData(AvatarData("data:image/png;base64,$resp")))
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    // The snackbar must be shown on the main thread; the message may be null.
                    withContext(Dispatchers.Main) { userImage?.snackbar(e.message) }
                }
            }
        }
    }

    /**
     * Scales the longer side down to maxLength while keeping the aspect ratio, truncating the
     * other side; e.g. 4000x3000 gives ratio 0.75, height 1440, result 1920x1440. Square images
     * take the height branch. Images already within the limit are returned as is.
     */
    private fun resizeBitmap(source: Bitmap, maxLength: Int = 1920): Bitmap {
        try {
            if (source.height >= source.width) {
                if (source.height <= maxLength) { // if image height already smaller than the required height
                    return source
                }

                val aspectRatio = source.width.toDouble() / source.height.toDouble()
                val targetWidth = (maxLength * aspectRatio).toInt()
                // Passing false skips bilinear filtering when scaling.
                val result = Bitmap.createScaledBitmap(source, targetWidth, maxLength, false)
                Timber.d("w=" + result.getWidth() + ", h=" + result.getHeight())
                return result
            }
            else {
                if (source.width <= maxLength) { // if image width already smaller than the required width
                    return source
                }

                val aspectRatio = source.getHeight().toDouble() / source.getWidth().toDouble()
                val targetHeight = (maxLength * aspectRatio).toInt()
                var result = Bitmap.createScaledBitmap(source, maxLength, targetHeight, false)
                Timber.d("w=" + result.getWidth() + ", h=" + result.getHeight())
                return result
            }
        } catch (e: Exception) {
            // On any failure the original, unscaled bitmap is returned, so the upload still
            // proceeds.
            e.printStackTrace()
            return source
        }
    }
}
