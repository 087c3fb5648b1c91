/*
 * Compose pieces for showing a Matrix user: a two-line row, and a confirmation sheet that asks
 * whether to start a chat. Both fall back to the user id when there is no display name.
 */
package io.element.android.libraries.matrix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.element.android.compound.theme.ElementTheme
import io.element.android.libraries.designsystem.theme.components.Text
import io.element.android.libraries.matrix.api.user.MatrixUser

@Composable
fun MatrixUserRow(
    matrixUser: MatrixUser,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The first line shows the display name, or the id when there is none.
        Text(matrixUser.displayName ?: matrixUser.userId.value, style = ElementTheme.typography.fontBodyLgRegular)
        // The id appears as a second line only when the first line showed a name, so it is never
        // shown twice.
        if (matrixUser.displayName != null) {
            Text(matrixUser.userId.value, style = ElementTheme.typography.fontBodySmRegular)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateDmConfirmationBottomSheet(
    matrixUser: MatrixUser,
    isUserIdentityUnknown: Boolean,
    onConfirmed: () -> Unit,
    onCancelled: () -> Unit,
) {
    // Swiping the sheet away or tapping outside calls onCancelled, the same as the cancel button.
    ModalBottomSheet(onDismissRequest = onCancelled) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("¿Iniciar un chat con ${matrixUser.displayName ?: matrixUser.userId.value}?")
            // The warning is shown only when the caller reports that the user's identity could not
            // be verified.
            if (isUserIdentityUnknown) {
                Text("No se pudo verificar la identidad de ${matrixUser.userId.value}.")
            }
            // Confirming only calls onConfirmed; the sheet stays until the caller stops composing
            // it.
            Button(onClick = onConfirmed, modifier = Modifier.fillMaxWidth()) { Text("Enviar invitación") }
            TextButton(onClick = onCancelled, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
        }
    }
}
