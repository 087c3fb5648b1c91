/*
 * Events the start-chat UI sends to its presenter: starting or cancelling an ordinary DM, plus
 * linking, unlinking and dismissing WhatsApp, and opening a DM with a typed number.
 */
package io.element.android.features.startchat.impl.root

import io.element.android.libraries.matrix.api.user.MatrixUser

internal sealed interface StartChatEvent {
    data object CancelStartDM : StartChatEvent
    data class StartDM(val matrixUser: MatrixUser, val createIfDmDoesNotExist: Boolean = false) : StartChatEvent
    data object LinkWhatsApp : StartChatEvent
    data object UnlinkWhatsApp : StartChatEvent
    data class StartWhatsAppDM(val number: String) : StartChatEvent
    data object DismissWhatsAppLink : StartChatEvent
}
