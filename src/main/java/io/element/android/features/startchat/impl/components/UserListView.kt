/*
 * Renders a search field and the current results for the user list presenter. Typing sends the
 * query to the presenter, and its new results come back in the state. Tapping a row records the
 * selection in the presenter's store and then notifies the caller.
 */
package io.element.android.features.startchat.impl.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.element.android.features.startchat.impl.userlist.UserListEvents
import io.element.android.features.startchat.impl.userlist.UserListState
import io.element.android.libraries.designsystem.theme.components.Text
import io.element.android.libraries.matrix.api.user.MatrixUser
import io.element.android.libraries.matrix.ui.components.MatrixUserRow

/** The user search and its results; picking a result selects that user. Single selection never deselects, so [onUserDeselected] is not called. */
@Composable
fun UserListView(
    state: UserListState,
    onUserSelected: (MatrixUser) -> Unit,
    onUserDeselected: (MatrixUser) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = { state.eventSink(UserListEvents.UpdateSearchQuery(it)) },
            placeholder = { Text("Buscar personas") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        // Every result is composed at once in a plain Column; an empty or blank query yields no
        // rows.
        state.searchResults.forEach { matrixUser ->
            MatrixUserRow(
                matrixUser = matrixUser,
                modifier = Modifier.clickable {
                    // The event updates the store directly, so its selectedUsers already holds the
                    // user when onUserSelected runs.
                    state.eventSink(UserListEvents.AddToSelection(matrixUser))
                    onUserSelected(matrixUser)
                },
            )
        }
    }
}
