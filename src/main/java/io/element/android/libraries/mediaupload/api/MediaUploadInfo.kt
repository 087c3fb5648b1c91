/*
 * Describes a file to upload, tagged by kind so callers can pick a message type per kind.
 */
package io.element.android.libraries.mediaupload.api

import java.io.File

/** A media file ready to upload, by kind. */
sealed interface MediaUploadInfo {
    /**
     * Every kind carries just the file, so callers read it without matching on the kind.
     */
    val file: File

    data class Image(override val file: File) : MediaUploadInfo
    data class Video(override val file: File) : MediaUploadInfo
    data class Audio(override val file: File) : MediaUploadInfo
    data class VoiceMessage(override val file: File) : MediaUploadInfo
    data class AnyFile(override val file: File) : MediaUploadInfo
}
