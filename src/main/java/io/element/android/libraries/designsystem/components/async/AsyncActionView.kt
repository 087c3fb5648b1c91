/*
 * Maps each AsyncAction state to dialogs, so screens pass their action state and callbacks and
 * don't branch on it themselves.
 */
package io.element.android.libraries.designsystem.components.async

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Dialog
import io.element.android.libraries.architecture.AsyncAction
import io.element.android.libraries.designsystem.theme.components.Text

/**
 * Shows what an [AsyncAction] is at: nothing, a progress dialog, its confirmation, an error dialog (with retry when
 * [onRetry] is given), and calls [onSuccess] once it succeeds.
 */
@Composable
fun <T> AsyncActionView(
    async: AsyncAction<T>,
    onSuccess: (T) -> Unit,
    onErrorDismiss: () -> Unit,
    confirmationContent: @Composable (AsyncAction.Confirming) -> Unit = {},
    progressDialog: @Composable () -> Unit = { AsyncActionViewDefaults.ProgressDialog() },
    onRetry: (() -> Unit)? = null,
    errorMessage: @Composable (Throwable) -> String = { it.message.orEmpty() },
) {
    // Success runs onSuccess inside a LaunchedEffect keyed on the Success value, so it fires once
    // per new result rather than on each recomposition. Uninitialized draws nothing.
    when (async) {
        AsyncAction.Uninitialized -> Unit
        AsyncAction.Loading -> progressDialog()
        is AsyncAction.Confirming -> confirmationContent(async)
        is AsyncAction.Success -> LaunchedEffect(async) { onSuccess(async.data) }
        is AsyncAction.Failure -> AlertDialog(
            onDismissRequest = onErrorDismiss,
            title = { Text("Error") },
            text = { Text(errorMessage(async.error)) },
            confirmButton = {
                if (onRetry != null) {
                    // With a retry, the confirm button retries and a Cancelar button dismisses;
                    // without one, Aceptar is the only button.
                    TextButton(onClick = onRetry) { Text("Reintentar") }
                } else {
                    TextButton(onClick = onErrorDismiss) { Text("Aceptar") }
                }
            },
            dismissButton = {
                if (onRetry != null) TextButton(onClick = onErrorDismiss) { Text("Cancelar") }
            },
        )
    }
}

/**
 * Default pieces that callers may swap in for progressDialog.
 */
object AsyncActionViewDefaults {
    @Composable
    fun ProgressDialog() {
        // The empty onDismissRequest keeps back presses and outside taps from closing it; it goes
        // away only when the state leaves Loading.
        Dialog(onDismissRequest = {}) { CircularProgressIndicator() }
    }
}
