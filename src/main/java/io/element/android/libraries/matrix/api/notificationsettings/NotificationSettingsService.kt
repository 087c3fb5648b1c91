/*
 * isEncrypted and isOneToOne matter because Matrix push rules keep separate defaults for encrypted
 * rooms and for one-to-one rooms.
 */
package io.element.android.libraries.matrix.api.notificationsettings

import io.element.android.libraries.matrix.api.core.RoomId

interface NotificationSettingsService {
    /**
     * Removes the room's mute rule, so the room notifies: as the default rule of its kind says, or through a room rule
     * where that default doesn't notify. Throws when the homeserver refuses.
     */
    suspend fun unmuteRoom(roomId: RoomId, isEncrypted: Boolean, isOneToOne: Boolean)
}
