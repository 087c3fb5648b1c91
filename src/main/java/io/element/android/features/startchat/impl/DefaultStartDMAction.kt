/*
 * Starts or opens a DM through the Matrix client and maps the outcome onto AsyncAction states in
 * the caller's MutableState. The outcome is progress, the room id, a failure, or a request for
 * confirmation.
 */
package io.element.android.features.startchat.impl

import androidx.compose.runtime.MutableState
import io.element.android.features.startchat.api.ConfirmingStartDmWithMatrixUser
import io.element.android.features.startchat.api.StartDMAction
import io.element.android.libraries.architecture.AsyncAction
import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.room.StartDMResult
import io.element.android.libraries.matrix.api.room.startDM
import io.element.android.libraries.matrix.api.user.MatrixUser

class DefaultStartDMAction(private val matrixClient: MatrixClient) : StartDMAction {
    override suspend fun execute(
        matrixUser: MatrixUser,
        createIfDmDoesNotExist: Boolean,
        actionState: MutableState<AsyncAction<RoomId>>,
    ) {
        // Loading is written before the suspending call so the view shows progress while it runs.
        actionState.value = AsyncAction.Loading
        actionState.value = when (val result = matrixClient.startDM(matrixUser.userId, createIfDmDoesNotExist, true)) {
            is StartDMResult.Success -> AsyncAction.Success(result.roomId)
            is StartDMResult.Failure -> AsyncAction.Failure(result.throwable)
            // No DM exists, so the user's identity is checked before asking. If that check throws,
            // the action fails instead of asking.
            StartDMResult.DmDoesNotExist -> runCatching { matrixClient.isUserIdentityUnknown(matrixUser.userId) }.fold(
                onSuccess = { ConfirmingStartDmWithMatrixUser(matrixUser, it) },
                onFailure = { AsyncAction.Failure(it) },
            )
        }
    }
}
