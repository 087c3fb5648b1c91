/*
 * Wraps the room-details event handler in a function object. It holds the Compose state holders
 * for the temporary-messages dialog, plus the presenter, coroutine scope, snackbar dispatcher and
 * leave-room state. Each invoke forwards all of them, together with the event, to handleEvent.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.element.android.features.leaveroom.api.LeaveRoomState
import io.element.android.libraries.designsystem.utils.snackbar.SnackbarDispatcher

import kotlinx.coroutines.CoroutineScope

internal class HandleEventFunction(
    private val temporaryMessagesSaving: MutableState<Boolean>,
    private val temporaryMessagesError: MutableState<String?>,
    private val temporaryMessagesLifetimeMs: MutableState<Long>,
    private val showTemporaryMessagesDialog: MutableState<Boolean>,
    private val isEncrypted: State<Boolean>,
    private val presenter: RoomDetailsPresenter,
    private val scope: CoroutineScope,
    private val snackbarDispatcher: SnackbarDispatcher,
    private val leaveRoomState: LeaveRoomState,
) : (RoomDetailsEvent) -> Unit {
    override fun invoke(event: RoomDetailsEvent) {
        // The state holders themselves are passed, not their current values, so the handler works
        // with the live objects rather than snapshots taken at construction.
        handleEvent(
            temporaryMessagesLifetimeMs = temporaryMessagesLifetimeMs,
            isEncrypted = isEncrypted,
            showTemporaryMessagesDialog = showTemporaryMessagesDialog,
            temporaryMessagesSaving = temporaryMessagesSaving,
            temporaryMessagesError = temporaryMessagesError,
            scope = scope,
            presenter = presenter,
            snackbarDispatcher = snackbarDispatcher,
            leaveRoomState = leaveRoomState,
            event = event,
        )
    }
}
