package com.telrerix.eventsential.model

import android.net.Uri

/**
 * A file the user picked to send with a help request. Extension and MIME type come from the
 * content resolver and may be unknown.
 */
class FileAttachment(val fileExtension: String?, val contentType: String?, val localContentUri: Uri)
