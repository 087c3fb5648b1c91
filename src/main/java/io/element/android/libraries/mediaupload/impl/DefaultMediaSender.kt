package io.element.android.libraries.mediaupload.impl

import android.net.Uri
import io.element.android.libraries.androidutils.hash.hash
import io.element.android.libraries.matrix.api.room.MatrixRoom
import io.element.android.libraries.mediaupload.api.MediaUploadInfo
import java.io.File

private const val CODEX_VIEW_ONCE_FILENAME_PREFIX = "__CODEX_VIEWONCE_V1__"

/**
 * Sends media to [room]: the file goes to the media repository, then an m.room.message of its kind names it.
 */
class DefaultMediaSender(private val room: MatrixRoom) {
    suspend fun sendMedia(uploadInfo: MediaUploadInfo, isViewOnce: Boolean = false): Result<Unit> {
        val info = if (isViewOnce) uploadInfo.asViewOnceUploadInfo() else uploadInfo
        val msgtype = when (info) {
            is MediaUploadInfo.Image -> "m.image"
            is MediaUploadInfo.Video -> "m.video"
            is MediaUploadInfo.Audio, is MediaUploadInfo.VoiceMessage -> "m.audio"
            is MediaUploadInfo.AnyFile -> "m.file"
        }
        return room.sendFile(info.file, msgtype)
    }
}

internal fun MediaUploadInfo.asViewOnceUploadInfo(): MediaUploadInfo {
    // Marked only for the kinds that use it: an AnyFile keeps its file where it is.
    val markedFile by lazy { file.markAsViewOnceFile() }
    return when (this) {
        is MediaUploadInfo.Image -> copy(file = markedFile)
        is MediaUploadInfo.Video -> copy(file = markedFile)
        is MediaUploadInfo.Audio -> copy(file = markedFile)
        is MediaUploadInfo.VoiceMessage -> copy(file = markedFile)
        is MediaUploadInfo.AnyFile -> this
    }
}

// Prefixes the file name; falls back to a copy if renaming fails, and to the original file on error.
private fun File.markAsViewOnceFile(): File {
    // Already-prefixed files are returned unchanged, so marking twice never doubles the prefix.
    if (name.startsWith(CODEX_VIEW_ONCE_FILENAME_PREFIX)) {
        return this
    }
    // Without a parent directory no sibling target can be built, so the file stays as is.
    val parent = parentFile ?: return this
    val target = File(parent, "$CODEX_VIEW_ONCE_FILENAME_PREFIX$name")
    // Any exception during rename or copy falls back to the unmarked original file.
    return runCatching {
        // If the rename fails, the file is copied instead and the unprefixed original stays in
        // place.
        if (!renameTo(target)) {
            copyTo(target, overwrite = true)
        }
        target
    }.getOrElse { this }
}

private fun mediaId(uri: Uri?) = uri?.path.orEmpty().hash()

private fun mediaId(file: File) = file.path.orEmpty().hash()
