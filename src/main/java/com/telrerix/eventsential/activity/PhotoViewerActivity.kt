/*
 * Displays one photo full-screen from a URL passed in the launching intent and lets the user share
 * it. Picasso loads the image into a Target, which stores the decoded bitmap in photoBitmap and
 * shows it. The share button writes that bitmap to a JPEG in app-specific external storage and
 * offers it through a FileProvider content URI in a chooser. Sharing does nothing until a load has
 * succeeded.
 */
package com.telrerix.eventsential.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment

import androidx.core.content.FileProvider

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityPhotoviewerBinding
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream

import timber.log.Timber

class PhotoViewerActivity : BaseActivity() {

    private lateinit var binding: ActivityPhotoviewerBinding

    /**
     * Set only by a successful load; it stays null while loading or after a failure, which turns
     * the share button into a no-op.
     */
    private var photoBitmap: Bitmap? = null

    /**
     * Both callbacks hide the spinner, so it disappears whether the load succeeds or fails.
     */
    private val target: Target = object : Target {

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            photoBitmap = bitmap
            hide(binding.progress)
            binding.photo.setImageBitmap(photoBitmap)
        }

        override fun onBitmapFailed(errorDrawable: Drawable) {
            Timber.e("Failed to load photo")
            hide(binding.progress)
            this@PhotoViewerActivity.toast(R.string.ErrorUnableToLoadPhoto)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPhotoviewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(0)

        // Keep a strong reference to the target while the photo loads
        binding.photo.tag = target

        val url = intent.getStringExtra("URL")
        // A missing or empty URL shows the error toast and starts no load.
        if (url.isNullOrEmpty()) {
            toast(R.string.ErrorUnableToLoadPhoto)
        } else {
            Timber.v("Loading photo: $url")

            // The size limit is twice the screen width, so a 1080-pixel-wide screen asks for 2160
            // through withMaxSize on the URL.
            PicassoHttp.getInstance(this)
                ?.load(url.withMaxSize(Tools.getScreenWidth(this) * 2))
                ?.placeholder(R.drawable.photo_loading_placeholder)
                ?.error(R.drawable.image_loading_failed)
                ?.into(target)
        }

        binding.close.setOnClickListener { this@PhotoViewerActivity.finish() }

        binding.share.setOnClickListener {
            // Copied into a local so the null check can smart-cast the mutable property.
            val bitmap = photoBitmap
            if (bitmap != null) {
                val bmpUri = getLocalBitmapUri(bitmap)

                if (null == bmpUri) {
                    toast(getString(R.string.ErrorUnableToShare))
                } else {
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_STREAM, bmpUri)
                        type = "image/*"
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemSharePhoto)))
                }
            }
        }
    }


    /**
     * Each call names its file by the current time in milliseconds, so separate shares write
     * separate files; any failure is logged and null is returned.
     */
    private fun getLocalBitmapUri(bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        try {
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".jpg")

            val out = FileOutputStream(file)
            // JPEG quality 85 out of 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.close()

            // The authority, package name plus ".fileprovider", must match a declared FileProvider
            // whose paths cover this directory, or getUriForFile throws and null is returned.
            bmpUri = FileProvider.getUriForFile(this, ESApp.instance.packageName + ".fileprovider", file)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to get URI for bitmap")
        }
        return bmpUri
    }

}
