/*
 * Draws the room details screen from RoomDetailsState and turns taps into events. Effects keyed on
 * state values drive the snackbars and closing the screen. The temporary messages dialog offers a
 * fixed set of lifetimes.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.element.android.compound.tokens.generated.CompoundIcons
import io.element.android.libraries.designsystem.components.button.BackButton
import io.element.android.libraries.designsystem.theme.components.Scaffold
import io.element.android.libraries.designsystem.theme.components.Text
import io.element.android.libraries.designsystem.theme.components.TopAppBar

/**
 * Lifetimes are in milliseconds: 86_400_000 is 24 × 3600 × 1000, one day, and 604_800_000 is seven
 * days.
 */
private val lifetimes = listOf(0L to "Desactivados", 86_400_000L to "1 día", 604_800_000L to "1 semana")

/**
 * A value outside the list shows as whole seconds: 3_600_000 gives "3600 s".
 */
private fun lifetimeLabel(lifetimeMs: Long) = lifetimes.firstOrNull { it.first == lifetimeMs }?.second ?: "${lifetimeMs / 1000} s"

@Composable
fun RoomDetailsView(
    state: RoomDetailsState,
    onClose: () -> Unit,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar goes away. The ClearSnackbar that follows sets the
    // message back to null, so posting the same text again changes the key and shows it again. A
    // new message restarts the effect and cancels the snackbar still showing.
    LaunchedEffect(state.snackbarMessage) {
        val message = state.snackbarMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        state.eventSink(RoomDetailsEvent.ClearSnackbar)
    }
    // Keyed on hasLeft so onClose runs once when leaving succeeds, not on every recomposition.
    LaunchedEffect(state.hasLeft) {
        if (state.hasLeft) onClose()
    }
    Scaffold(
        topBar = { TopAppBar(title = "Detalles", navigationIcon = { BackButton(onClick = onClose, imageVector = CompoundIcons.Close()) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The alias function is called here, at draw time; a room without one shows "Sin
            // alias".
            Text(state.canonicalAlias()?.value ?: "Sin alias")
            Text("Mensajes temporales: ${lifetimeLabel(state.temporaryMessagesLifetimeMs)}")
            TextButton(onClick = { state.eventSink(RoomDetailsEvent.ShowTemporaryMessagesDialog) }) { Text("Cambiar mensajes temporales") }
            TextButton(onClick = { state.eventSink(RoomDetailsEvent.Unmute) }) { Text("Activar notificaciones") }
            TextButton(onClick = { state.eventSink(RoomDetailsEvent.Leave) }) { Text("Salir de la conversación") }
        }
    }
    if (state.showTemporaryMessagesDialog) {
        AlertDialog(
            onDismissRequest = { state.eventSink(RoomDetailsEvent.DismissTemporaryMessagesDialog) },
            title = { Text("Mensajes temporales") },
            text = {
                Column {
                    // All options are disabled while a save runs, so a second save can't start
                    // before the first ends.
                    lifetimes.forEach { (lifetimeMs, label) ->
                        TextButton(enabled = !state.temporaryMessagesSaving, onClick = { state.eventSink(RoomDetailsEvent.SetTemporaryMessages(lifetimeMs)) }) { Text(label) }
                    }
                    if (state.temporaryMessagesSaving) Text("Guardando…")
                    state.temporaryMessagesError?.let { Text(it) }
                }
            },
            confirmButton = { TextButton(onClick = { state.eventSink(RoomDetailsEvent.DismissTemporaryMessagesDialog) }) { Text("Cerrar") } },
        )
    }
}
