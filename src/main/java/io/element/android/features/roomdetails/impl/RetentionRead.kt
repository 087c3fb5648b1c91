/*
 * Reads the room's retention setting through runRetentionRead, using the client's homeserver URL,
 * the session access token and the room ID.
 */
package io.element.android.features.roomdetails.impl

import io.element.android.libraries.sessionstorage.api.SessionData

internal suspend fun RoomDetailsPresenter.retentionRead(session: SessionData): Long? =
    runRetentionRead(
        homeserverUrl = client.homeserverUrl,
        accessToken = session.accessToken,
        roomId = room.roomId.value,
    )
