/*
 * Holds one saved WhatsApp contact: a display name and its number.
 */
package io.element.android.features.startchat.impl.root

data class WhatsAppContact(
    val name: String,
    val number: String,
)
