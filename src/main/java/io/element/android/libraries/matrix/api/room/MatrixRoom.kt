/*
 * Describes a joined room as the features see it: a snapshot of its info and suspend operations
 * that report failure through Result.
 */
package io.element.android.libraries.matrix.api.room

import io.element.android.libraries.matrix.api.core.RoomAlias
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.user.MatrixUser
import java.io.File

data class RoomInfo(
    val canonicalAlias: RoomAlias?,
    val isEncrypted: Boolean,
)

/**
 * Pairs a recent direct room with its user, for the picker's recent list.
 */
data class RecentDirectRoom(
    val roomId: RoomId,
    val matrixUser: MatrixUser,
)

interface MatrixRoom {
    val roomId: RoomId
    val isDm: Boolean

    /** The room's info as read when the room was opened. */
    val info: RoomInfo

    suspend fun leave(): Result<Unit>

    /** Uploads the file to the media repository, then sends it as an m.room.message of [msgtype] named after the file. */
    suspend fun sendFile(file: File, msgtype: String): Result<Unit>
}
