/*
 * Sends user searches to the homeserver's user directory through the Matrix client.
 */
package io.element.android.libraries.usersearch.impl

import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.usersearch.api.UserRepository

/** Searches the homeserver's user directory. */
class MatrixUserRepository(private val client: MatrixClient) : UserRepository {
    /**
     * Hands the query unchanged to the client, which returns at most 20 users.
     */
    override suspend fun search(query: String) = client.searchUsers(query)
}
