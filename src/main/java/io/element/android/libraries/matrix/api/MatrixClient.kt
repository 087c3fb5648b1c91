/*
 * The Matrix client interface behind the features: DM lookup and creation, room access, user
 * queries and notification settings. Callers treat its suspend calls as able to throw. When they
 * do, the user list shows nothing and the DM action fails.
 */
package io.element.android.libraries.matrix.api

import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.core.SessionId
import io.element.android.libraries.matrix.api.core.UserId
import io.element.android.libraries.matrix.api.notificationsettings.NotificationSettingsService
import io.element.android.libraries.matrix.api.room.MatrixRoom
import io.element.android.libraries.matrix.api.room.RecentDirectRoom
import io.element.android.libraries.matrix.api.user.MatrixUser

interface MatrixClient {
    /**
     * The room details screen looks up the stored session by this id.
     */
    val sessionId: SessionId
    val homeserverUrl: String

    /** The joined DM with [userId] that the m.direct account data lists, if any. */
    suspend fun findDM(userId: UserId): RoomId?

    /** Creates a DM that invites [userId] and records it in m.direct. */
    suspend fun createDM(userId: UserId, isEncrypted: Boolean): RoomId

    suspend fun getRoom(roomId: RoomId): MatrixRoom

    /**
     * The user list loads these once when its presenter enters composition.
     */
    suspend fun getRecentDirectRooms(): List<RecentDirectRoom>

    suspend fun searchUsers(searchTerm: String): List<MatrixUser>

    /** True when the homeserver has no cross-signing master key for [userId]. */
    suspend fun isUserIdentityUnknown(userId: UserId): Boolean

    fun notificationSettingsService(): NotificationSettingsService
}
