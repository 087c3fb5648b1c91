/*
 * Hosts the whole UI in one Compose tree that switches on a single remembered room id: null shows
 * the start-chat screen, a value shows that room's details. Opening a DM sets the id; back,
 * closing the details or failing to load the room clears it. The client and start-chat presenter
 * are taken once per onCreate, and the room-details presenter is built asynchronously for each
 * room id.
 */
package io.element.android.x

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.element.android.features.roomdetails.impl.RoomDetailsPresenter
import io.element.android.features.roomdetails.impl.RoomDetailsView
import io.element.android.features.startchat.impl.root.StartChatView
import io.element.android.libraries.architecture.bindings
import io.element.android.libraries.matrix.api.core.RoomId
import timber.log.Timber

/**
 * The start: the start-chat screen of the stored session; a DM that it opens shows its room details.
 * Creating a group, inviting friends, joining by address and the room directory are flows this app doesn't hold.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = bindings<RunApplication>()
        // Signing in is not part of this app: without a stored session there is nothing to show.
        val client = graph.matrixClient() ?: return finish()
        // Created before setContent, so recompositions reuse this one presenter.
        val startChatPresenter = graph.startChatPresenter(client)
        setContent {
            MaterialTheme {
                var openRoomId by remember { mutableStateOf<RoomId?>(null) }
                // Copied into a local val so that the null check smart-casts it in the else
                // branch.
                val roomId = openRoomId
                if (roomId == null) {
                    StartChatView(
                        state = startChatPresenter.present(),
                        onCloseClick = ::finish,
                        onNewRoomClick = {},
                        onOpenDM = { openRoomId = it },
                        onInviteFriendsClick = {},
                        onJoinByAddressClick = {},
                        onRoomDirectorySearchClick = {},
                    )
                } else {
                    // Composed only while the details are shown, so back there returns to the list
                    // instead of closing the activity.
                    BackHandler { openRoomId = null }
                    // Keyed by roomId, so opening another room restarts the load. While the load
                    // runs the value is null and nothing is drawn.
                    val presenter by produceState<RoomDetailsPresenter?>(null, roomId) {
                        // getRoom makes network calls and may throw; the failure is logged and
                        // turned into null.
                        value = runCatching { graph.roomDetailsPresenter(client, roomId) }
                            .onFailure { Timber.w(it, "Room ${roomId.value} could not be opened") }
                            .getOrNull()
                        // A room that cannot be loaded sends the user back to the start-chat
                        // screen.
                        if (value == null) openRoomId = null
                    }
                    presenter?.let { RoomDetailsView(state = it.present(), onClose = { openRoomId = null }) }
                }
            }
        }
    }
}
