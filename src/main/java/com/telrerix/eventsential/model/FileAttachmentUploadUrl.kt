package com.telrerix.eventsential.model

/**
 * Where to PUT an attachment (the signed upload URL) and the URL the file will have once uploaded.
 */
class FileAttachmentUploadUrl(
    val attachment: FileAttachment,
    val authorizedUploadUrl: String,
    val fileUrl: String
)
