// Host stand-in: the ContentProvider of a gallery / file-picker app, serving the files the user picks there
// (content://stubs.picked/NAME.png), as such an app hands them back to an ACTION_GET_CONTENT caller. Installed by tests
// and the start driver (whose pick action hands back a file of this machine).
package com.telrerix.eventsential.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

class PickedFilesStandIn : ContentProvider() {
    companion object {
        private const val AUTHORITY = "stubs.picked"

        fun install() {
            Robolectric.setupContentProvider(PickedFilesStandIn::class.java, AUTHORITY)
            // the phone's MIME table (Robolectric's starts empty)
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        }

        /** A picked file: a few bytes with its name in them (what the picker app's provider streams). */
        fun uri(name: String): Uri = serve(name) { ByteArrayInputStream("picture $name".toByteArray()) }

        /** A picked file of this machine, streamed as it is. */
        fun uri(file: File): Uri = serve(file.name) { file.inputStream() }

        private fun serve(name: String, stream: () -> InputStream): Uri = Uri.parse("content://$AUTHORITY/${Uri.encode(name)}").also { uri ->
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { stream() }
        }
    }

    override fun onCreate() = true

    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/jpeg"

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
