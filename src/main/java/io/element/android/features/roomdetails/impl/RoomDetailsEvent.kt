/*
 * Defines the room details screen's events and state, and applies each event to the presenter's
 * Compose state holders. Dialog events change state at once. Saving, unmuting and leaving run in
 * coroutines on the given scope, so handleEvent returns before they finish. Their results reach
 * the screen through the state holders, the snackbar dispatcher and LeaveRoomState.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.element.android.features.leaveroom.api.LeaveRoomState
import io.element.android.libraries.designsystem.utils.snackbar.SnackbarDispatcher
import io.element.android.libraries.matrix.api.core.RoomAlias
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

sealed interface RoomDetailsEvent {
    data object ShowTemporaryMessagesDialog : RoomDetailsEvent
    data object DismissTemporaryMessagesDialog : RoomDetailsEvent
    data class SetTemporaryMessages(val lifetimeMs: Long) : RoomDetailsEvent
    data object Unmute : RoomDetailsEvent
    data object Leave : RoomDetailsEvent
    data object ClearSnackbar : RoomDetailsEvent
}

/**
 * canonicalAlias is a function, so the alias is read only when the view calls it.
 */
data class RoomDetailsState(
    val canonicalAlias: () -> RoomAlias?,
    val temporaryMessagesLifetimeMs: Long,
    val showTemporaryMessagesDialog: Boolean,
    val temporaryMessagesSaving: Boolean,
    val temporaryMessagesError: String?,
    val snackbarMessage: String?,
    val hasLeft: Boolean,
    val eventSink: (RoomDetailsEvent) -> Unit,
)

internal fun handleEvent(
    temporaryMessagesLifetimeMs: MutableState<Long>,
    isEncrypted: State<Boolean>,
    showTemporaryMessagesDialog: MutableState<Boolean>,
    temporaryMessagesSaving: MutableState<Boolean>,
    temporaryMessagesError: MutableState<String?>,
    scope: CoroutineScope,
    presenter: RoomDetailsPresenter,
    snackbarDispatcher: SnackbarDispatcher,
    leaveRoomState: LeaveRoomState,
    event: RoomDetailsEvent,
) {
    when (event) {
        RoomDetailsEvent.ShowTemporaryMessagesDialog -> {
            // Clearing first keeps an error from an earlier save from showing when the dialog
            // reopens.
            temporaryMessagesError.value = null
            showTemporaryMessagesDialog.value = true
        }
        RoomDetailsEvent.DismissTemporaryMessagesDialog -> showTemporaryMessagesDialog.value = false
        is RoomDetailsEvent.SetTemporaryMessages -> scope.launch {
            presenter.setTemporaryMessages(temporaryMessagesSaving, temporaryMessagesError, temporaryMessagesLifetimeMs, showTemporaryMessagesDialog, event)
        }
        RoomDetailsEvent.Unmute -> scope.launch {
            // runCatching turns any thrown error into the failure message, so both outcomes post a
            // snackbar.
            val result = runCatching { presenter.unmuteRoomForEncryption(isEncrypted) }
            snackbarDispatcher.post(if (result.isSuccess) "Notificaciones activadas" else "No se pudieron activar las notificaciones")
        }
        RoomDetailsEvent.Leave -> scope.launch {
            // Success posts nothing: LeaveRoomState sets hasLeft and the view closes the screen.
            leaveRoomState.leave().onFailure { snackbarDispatcher.post("No se pudo salir de la conversación") }
        }
        // The view sends this after a snackbar has shown, so the same text can be posted again.
        RoomDetailsEvent.ClearSnackbar -> snackbarDispatcher.clear()
    }
}
