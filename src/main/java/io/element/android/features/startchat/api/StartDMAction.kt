/*
 * Declares the start-DM contract and the confirmation state used when no DM exists yet. The
 * contract reports through a shared Compose state instead of a return value.
 */
package io.element.android.features.startchat.api

import androidx.compose.runtime.MutableState
import io.element.android.libraries.architecture.AsyncAction
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.user.MatrixUser

/**
 * Progress shows in actionState while execute runs.
 */
interface StartDMAction {
    /** Opens the DM with [matrixUser], writing its progress and result into [actionState]. */
    suspend fun execute(
        matrixUser: MatrixUser,
        createIfDmDoesNotExist: Boolean,
        actionState: MutableState<AsyncAction<RoomId>>,
    )
}

/** The DM doesn't exist yet: the user is asked before it is created. */
data class ConfirmingStartDmWithMatrixUser(
    val matrixUser: MatrixUser,
    val isUserIdentityUnknown: Boolean,
) : AsyncAction.Confirming
