// Stand-in for EasyImage 3 (pl.aprilapps.easyphotopicker), which no registry here serves: opens a
// chooser of gallery pick and camera capture, and turns its result into image files in the app's
// cache dir handed to a DefaultCallback.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import java.io.File
import java.io.IOException

enum class ChooserType { CAMERA_AND_GALLERY }

enum class MediaSource { GALLERY, CAMERA_IMAGE }

class MediaFile(val uri: Uri, val file: File)

abstract class DefaultCallback {
    abstract fun onMediaFilesPicked(imageFiles: Array<out MediaFile>, source: MediaSource)

    open fun onImagePickerError(error: Throwable, source: MediaSource) {}
}

class EasyImage private constructor(
    private val context: Context,
    private val allowMultiple: Boolean,
    private val chooserType: ChooserType
) {

    class Builder(private val context: Context) {
        private var allowMultiple = false
        private var chooserType = ChooserType.CAMERA_AND_GALLERY

        fun allowMultiple(allowMultiple: Boolean) = apply { this.allowMultiple = allowMultiple }

        fun setChooserType(chooserType: ChooserType) = apply { this.chooserType = chooserType }

        fun build() = EasyImage(context, allowMultiple, chooserType)
    }

    /**
     * chooserType is never read, so this stub always offers both gallery and camera, unlike
     * EasyImage, where the chooser type decides which sources are shown.
     */
    fun openChooser(activity: Activity) {
        val gallery = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        // Without EXTRA_OUTPUT (a file:// one can't leave the app) the camera returns its photo as a
        // Bitmap in the "data" extra.
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val chooser = Intent.createChooser(gallery, null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        activity.startActivityForResult(chooser, REQUEST_CODE)
    }

    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        activity: Activity,
        callback: DefaultCallback
    ) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val clip = data?.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        else listOfNotNull(data?.data)
        val source = if (uris.isEmpty()) MediaSource.CAMERA_IMAGE else MediaSource.GALLERY
        try {
            val files = if (uris.isEmpty()) {
                // The "data" extra holds only the camera's small preview bitmap, so this stub
                // saves a thumbnail, unlike EasyImage, which has the camera write its full-size
                // photo to a file it provides.
                val photo = data?.extras?.get("data") as? Bitmap ?: throw IOException("no photo was taken")
                val file = newFile()
                file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                listOf(MediaFile(Uri.fromFile(file), file))
            } else uris.map { uri ->
                val file = newFile()
                val input = activity.contentResolver.openInputStream(uri)
                    ?: throw IOException("cannot read $uri")
                input.use { i -> file.outputStream().use { i.copyTo(it) } }
                MediaFile(uri, file)
            }
            callback.onMediaFilesPicked(files.toTypedArray(), source)
        } catch (e: IOException) {
            callback.onImagePickerError(e, source)
        }
    }

    private fun newFile() = File.createTempFile("EasyImage_", ".jpg", context.cacheDir)

    private companion object {
        const val REQUEST_CODE = 34961
    }
}
