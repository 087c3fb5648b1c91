/*
 * Unmutes this room through the notification settings service, passing the current encryption
 * state and whether the room is a DM.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.runtime.State

internal suspend fun RoomDetailsPresenter.unmuteRoomForEncryption(isEncrypted: State<Boolean>) {
    notificationSettingsService.unmuteRoom(
        roomId = room.roomId,
        isEncrypted = isEncrypted.value,
        isOneToOne = room.isDm,
    )
}
