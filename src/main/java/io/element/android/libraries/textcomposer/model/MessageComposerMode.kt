/*
 * The composer is either writing a new message or editing an existing event.
 */
package io.element.android.libraries.textcomposer.model

/**
 * Normal writes a new message; Special groups the modes that act on an existing message.
 */
sealed interface MessageComposerMode {
    data object Normal : MessageComposerMode

    /** A mode that works on an existing message. */
    sealed interface Special : MessageComposerMode

    /**
     * Holds the id of the event being edited.
     */
    data class Edit(val eventId: String) : Special
}
