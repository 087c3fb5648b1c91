/*
 * Turns a request for a direct chat into one of three outcomes: an existing joined DM, a newly
 * created one, or the answer that none exists. Any exception thrown by the client's lookup or
 * creation becomes Failure and does not escape to the caller.
 */
package io.element.android.libraries.matrix.api.room

import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.core.UserId

sealed interface StartDMResult {
    data class Success(val roomId: RoomId) : StartDMResult

    data object DmDoesNotExist : StartDMResult

    data class Failure(val throwable: Throwable) : StartDMResult
}

/**
 * Opens the DM with [userId]: an existing one is returned; otherwise one is created only when
 * [createIfDmDoesNotExist] is true, else the answer is [StartDMResult.DmDoesNotExist].
 *
 * @param isEncrypted for a DM that gets created: true puts m.room.encryption in its initial state, false creates it unencrypted.
 */
suspend fun MatrixClient.startDM(
    userId: UserId,
    createIfDmDoesNotExist: Boolean,
    isEncrypted: Boolean,
): StartDMResult = try {
    // The lookup always runs first, so an existing DM is reused even when creation is allowed.
    val existing = findDM(userId)
    when {
        existing != null -> StartDMResult.Success(existing)
        // Creation runs only when the lookup found nothing and the caller allowed it.
        createIfDmDoesNotExist -> StartDMResult.Success(createDM(userId, isEncrypted))
        else -> StartDMResult.DmDoesNotExist
    }
} catch (throwable: Exception) {
    // Failure carries the caught exception as it was thrown.
    StartDMResult.Failure(throwable)
}
