/*
 * Builds the room details state from remembered Compose holders, which survive recomposition. The
 * same holders go to the event handler, so events write into what the next present() returns. On
 * entry into composition the presenter loads the room's retention lifetime once. Room info is
 * taken from the room when first composed, and the encryption flag is derived from it.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.element.android.features.leaveroom.api.LeaveRoomState
import io.element.android.libraries.architecture.Presenter
import io.element.android.libraries.designsystem.utils.snackbar.SnackbarDispatcher
import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.notificationsettings.NotificationSettingsService
import io.element.android.libraries.matrix.api.room.MatrixRoom
import io.element.android.libraries.sessionstorage.api.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class RoomDetailsPresenter(
    internal val client: MatrixClient,
    internal val room: MatrixRoom,
    internal val sessionStore: SessionStore,
    internal val notificationSettingsService: NotificationSettingsService,
) : Presenter<RoomDetailsState> {
    @Composable
    override fun present(): RoomDetailsState {
        // The scope is cancelled when present() leaves composition, which also cancels any save,
        // unmute or leave still running.
        val scope = rememberCoroutineScope()
        val roomInfo = remember { mutableStateOf(room.info) }
        // Readers of isEncrypted are invalidated only when the flag itself changes, not on every
        // roomInfo change.
        val isEncrypted = remember { derivedStateOf { roomInfo.value.isEncrypted } }
        val temporaryMessagesSaving = remember { mutableStateOf(false) }
        val temporaryMessagesError = remember { mutableStateOf<String?>(null) }
        // 0 stands for no retention, the same value the dialog's "Desactivados" option writes.
        val temporaryMessagesLifetimeMs = remember { mutableStateOf(0L) }
        val showTemporaryMessagesDialog = remember { mutableStateOf(false) }
        // Remembered so a posted message survives recomposition until the view clears it.
        val snackbarDispatcher = remember { SnackbarDispatcher() }
        val leaveRoomState = remember { LeaveRoomState(room) }
        LaunchedEffect(Unit) {
            // No retention state means messages are kept: the lifetime stays 0.
            runCatching {
                // A missing session throws here and ends up in onFailure, so the lifetime stays 0
                // and only a warning is logged.
                val session = sessionStore.getSession(client.sessionId.value) ?: error("Sesión no disponible")
                // The read runs on Dispatchers.IO, off the main thread.
                withContext(Dispatchers.IO) { retentionRead(session) }
            }
                .onSuccess { temporaryMessagesLifetimeMs.value = it ?: 0L }
                .onFailure { Timber.w(it, "Retention read failed") }
        }
        // The state is rebuilt on every recomposition from the holders' current values.
        return RoomDetailsState(
            canonicalAlias = CanonicalAliasLambda(roomInfo),
            temporaryMessagesLifetimeMs = temporaryMessagesLifetimeMs.value,
            showTemporaryMessagesDialog = showTemporaryMessagesDialog.value,
            temporaryMessagesSaving = temporaryMessagesSaving.value,
            temporaryMessagesError = temporaryMessagesError.value,
            snackbarMessage = snackbarDispatcher.message,
            hasLeft = leaveRoomState.hasLeft,
            eventSink = HandleEventFunction(
                temporaryMessagesSaving = temporaryMessagesSaving,
                temporaryMessagesError = temporaryMessagesError,
                temporaryMessagesLifetimeMs = temporaryMessagesLifetimeMs,
                showTemporaryMessagesDialog = showTemporaryMessagesDialog,
                isEncrypted = isEncrypted,
                presenter = this,
                scope = scope,
                snackbarDispatcher = snackbarDispatcher,
                leaveRoomState = leaveRoomState,
            ),
        )
    }
}
