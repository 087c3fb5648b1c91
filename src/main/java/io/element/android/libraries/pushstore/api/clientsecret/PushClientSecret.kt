/*
 * Links each user to one secret, so an incoming push can be traced back to its session.
 */
package io.element.android.libraries.pushstore.api.clientsecret

import io.element.android.libraries.matrix.api.core.UserId

/** A secret per user that a push carries back, so that the push finds its session. */
interface PushClientSecret {
    /**
     * Returns the same secret on every call for the same user.
     */
    fun getSecretForUser(userId: UserId): String

    /**
     * Null when the secret belongs to no user.
     */
    fun getUserIdFromSecret(clientSecret: String): UserId?
}
