/*
 * Saves a new message lifetime for the room by writing retention to the homeserver, and updates
 * the dialog's saving, error and lifetime state around that write.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoomDetailsPresenter.setTemporaryMessages(
    temporaryMessagesSaving: MutableState<Boolean>,
    temporaryMessagesError: MutableState<String?>,
    temporaryMessagesLifetimeMs: MutableState<Long>,
    showTemporaryMessagesDialog: MutableState<Boolean>,
    event: RoomDetailsEvent.SetTemporaryMessages,
) {
    // Marks the save as in progress and clears any earlier error before the write starts.
    temporaryMessagesSaving.value = true
    temporaryMessagesError.value = null

    try {
        // A missing session throws here, and because that message has no "403" it ends in the
        // generic error below.
        val session = sessionStore.getSession(client.sessionId.value)
            ?: error("Sesión no disponible")
        // Only the network write runs on the IO dispatcher; the state updates after it run back on
        // the caller's context.
        withContext(Dispatchers.IO) {
            runRetentionWrite(
                homeserverUrl = client.homeserverUrl,
                accessToken = session.accessToken,
                roomId = room.roomId.value,
                lifetimeMs = event.lifetimeMs,
            )
        }

        // The local lifetime changes only after the write succeeds, and then the dialog closes.
        temporaryMessagesLifetimeMs.value = event.lifetimeMs
        temporaryMessagesSaving.value = false
        showTemporaryMessagesDialog.value = false
    } catch (error: Throwable) {
        temporaryMessagesSaving.value = false
        // A failure whose message contains "403" becomes the permission message, while every other
        // failure gets the generic one.
        temporaryMessagesError.value =
            if (error.message?.contains("403") == true) {
                "No tienes permiso para cambiar los mensajes temporales de esta conversación."
            } else {
                "No se pudo cambiar la duración de los mensajes."
            }
    }
}
