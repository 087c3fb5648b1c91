/*
 * Holds the login and step ids plus the QR payload returned when a bridge QR login starts.
 */
package io.element.android.features.startchat.impl.root

internal data class RunWhatsAppQrLogin(
    val loginId: String,
    val stepId: String,
    val qrData: String,
)
