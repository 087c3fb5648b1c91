/*
 * Stores one random UUID per user in private SharedPreferences, and resolves a push's secret back
 * to its user by scanning the stored values.
 */
package io.element.android.libraries.pushstore.impl.clientsecret

import android.content.Context
import io.element.android.libraries.matrix.api.core.UserId
import io.element.android.libraries.pushstore.api.clientsecret.PushClientSecret
import java.util.UUID

/** Random secrets, kept in SharedPreferences under "secret_<user id>". */
class DefaultPushClientSecret(context: Context) : PushClientSecret {
    /**
     * Private mode, so only this app can read the secrets.
     */
    private val prefs = context.getSharedPreferences("run_push_client_secrets", Context.MODE_PRIVATE)

    /**
     * The first call creates and stores a UUID, and later calls return the stored one.
     * Synchronized, so two first calls on this instance cannot create two different secrets.
     */
    @Synchronized
    override fun getSecretForUser(userId: UserId): String =
        prefs.getString("secret_${userId.value}", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("secret_${userId.value}", it).apply() }

    /**
     * Compares the secret with every stored value and strips the key prefix from the first match;
     * when nothing matches the result is null.
     */
    override fun getUserIdFromSecret(clientSecret: String): UserId? =
        prefs.all.entries.firstOrNull { it.value == clientSecret }?.key?.removePrefix("secret_")?.let(::UserId)
}
