/*
 * The data types that a push provider hands on, and the handler contract they are passed to.
 */
package io.element.android.libraries.pushproviders.api

/** A UnifiedPush distributor: its package name and the name shown for it. */
data class Distributor(
    val value: String,
    val name: String,
)

/** What a push gateway's notification says, with the client secret of the push's registration. */
data class PushData(
    val eventId: String,
    val roomId: String,
    val unread: Int?,
    val clientSecret: String,
)

/**
 * Implemented by the handler that fetches events and shows notifications.
 */
interface PushHandler {
    /** Shows the notification of the pushed event; true when one shows. */
    suspend fun handle(pushData: PushData, providerInfo: String): Boolean

    /**
     * Receives data that could not be read as a push, together with the provider it came from.
     */
    suspend fun handleInvalid(providerInfo: String, data: String)
}
