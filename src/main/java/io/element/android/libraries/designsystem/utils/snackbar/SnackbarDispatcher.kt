/*
 * A single-slot message holder in Compose state: posting replaces any unshown message, and readers
 * recompose on change.
 */
package io.element.android.libraries.designsystem.utils.snackbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the message that the screen's snackbar host shows next. */
class SnackbarDispatcher {
    var message by mutableStateOf<String?>(null)
        private set

    fun post(text: String) {
        message = text
    }

    /**
     * Lets the same text be posted again.
     */
    fun clear() {
        message = null
    }
}
