/*
 * Keeps the user picker's search query and results, the recent DMs and the selection, and rebuilds
 * UserListState on each recomposition. The query lives in the presenter's Compose state, and the
 * results are recomputed from it. The selection lives in UserListDataStore: the presenter collects
 * its flow, and AddToSelection calls its selectUser.
 */
package io.element.android.features.startchat.impl.userlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.element.android.libraries.architecture.Presenter
import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.room.RecentDirectRoom
import io.element.android.libraries.matrix.api.user.MatrixUser
import io.element.android.libraries.usersearch.api.UserRepository
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.MutableStateFlow

enum class SelectionMode { Single, Multiple }

data class UserListPresenterArgs(
    val selectionMode: SelectionMode,
)

/** The users picked so far; it outlives the list's presenter. */
class UserListDataStore {
    /**
     * A StateFlow, so presenters collecting it recompose when the selection changes.
     */
    val selectedUsers = MutableStateFlow<List<MatrixUser>>(emptyList())

    fun selectUser(user: MatrixUser, selectionMode: SelectionMode) {
        // Single replaces the list: [A] then B gives [B]. Multiple appends and drops repeats by
        // equals: [A] then A gives [A].
        selectedUsers.value = if (selectionMode == SelectionMode.Single) listOf(user) else (selectedUsers.value + user).distinct()
    }
}

sealed interface UserListEvents {
    data class UpdateSearchQuery(val query: String) : UserListEvents
    data class AddToSelection(val matrixUser: MatrixUser) : UserListEvents
}

data class UserListState(
    val searchQuery: String,
    val searchResults: ImmutableList<MatrixUser>,
    val selectedUsers: ImmutableList<MatrixUser>,
    val recentDirectRooms: ImmutableList<RecentDirectRoom>,
    val eventSink: (UserListEvents) -> Unit,
) {
    /**
     * Spaces alone count as active here, though the presenter runs no search for a blank query.
     */
    fun isSearchActive() = searchQuery.isNotEmpty()
}

class UserListPresenter(
    private val args: UserListPresenterArgs,
    private val userRepository: UserRepository,
    private val userListDataStore: UserListDataStore,
    private val matrixClient: MatrixClient,
) : Presenter<UserListState> {
    @Composable
    override fun present(): UserListState {
        // The query resets to empty when present() leaves and re-enters composition, unlike the
        // selection held in the store.
        var searchQuery by remember { mutableStateOf("") }
        // A failed search or read shows nothing rather than an error.
        val searchResults by produceState<ImmutableList<MatrixUser>>(persistentListOf(), searchQuery) {
            // Keyed on searchQuery, so each change cancels the running search and starts a new
            // one, and a slower earlier search can't overwrite later results. A blank query skips
            // the repository.
            value = if (searchQuery.isBlank()) persistentListOf() else runCatching { userRepository.search(searchQuery) }.getOrDefault(emptyList()).toImmutableList()
        }
        val recentDirectRooms by produceState<ImmutableList<RecentDirectRoom>>(persistentListOf()) {
            // Read once per entry into composition, with no key to trigger a reload.
            value = runCatching { matrixClient.getRecentDirectRooms() }.getOrDefault(emptyList()).toImmutableList()
        }
        val selectedUsers by userListDataStore.selectedUsers.collectAsState()
        return UserListState(
            searchQuery = searchQuery,
            searchResults = searchResults,
            selectedUsers = selectedUsers.toImmutableList(),
            recentDirectRooms = recentDirectRooms,
            eventSink = { event ->
                when (event) {
                    is UserListEvents.UpdateSearchQuery -> searchQuery = event.query
                    is UserListEvents.AddToSelection -> userListDataStore.selectUser(event.matrixUser, args.selectionMode)
                }
            },
        )
    }

    /**
     * The client is fixed per factory, while the arguments, repository and store are given per
     * presenter.
     */
    class Factory(private val matrixClient: MatrixClient) {
        fun create(args: UserListPresenterArgs, userRepository: UserRepository, userListDataStore: UserListDataStore) =
            UserListPresenter(args, userRepository, userListDataStore, matrixClient)
    }
}
