/*
 * Holds what the start chat screen shows: the user list, the DM action's progress and several
 * WhatsApp linking flags. A preview sample is also defined here.
 */
package io.element.android.features.startchat.impl.root

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import io.element.android.features.startchat.impl.userlist.UserListState
import io.element.android.libraries.architecture.AsyncAction
import io.element.android.libraries.matrix.api.core.RoomId
import kotlinx.collections.immutable.persistentListOf

/**
 * The constructor and eventSink are internal, so only this module builds the state or sends its
 * events.
 */
class StartChatState internal constructor(
    val applicationName: String,
    val userListState: UserListState,
    val startDmAction: AsyncAction<RoomId>,
    val whatsappQrData: String?,
    val whatsappLinking: Boolean,
    val whatsappLinked: Boolean,
    val whatsappUnlinked: Boolean,
    val whatsappLinkError: String?,
    internal val eventSink: (StartChatEvent) -> Unit,
)

class StartChatStatePreviewParam : PreviewParameterProvider<StartChatState> {
    /**
     * One sample: no DM started, an empty user list with a no-op sink, and no WhatsApp QR data,
     * link or error.
     */
    override val values = sequenceOf(
        StartChatState(
            applicationName = "RUN",
            userListState = UserListState("", persistentListOf(), persistentListOf(), persistentListOf()) {},
            startDmAction = AsyncAction.Uninitialized,
            whatsappQrData = null,
            whatsappLinking = false,
            whatsappLinked = false,
            whatsappUnlinked = false,
            whatsappLinkError = null,
            eventSink = {},
        ),
    )
}
