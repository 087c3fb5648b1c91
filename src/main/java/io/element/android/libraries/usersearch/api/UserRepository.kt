/*
 * Searches for users by a free-text query.
 */
package io.element.android.libraries.usersearch.api

import io.element.android.libraries.matrix.api.user.MatrixUser

interface UserRepository {
    /**
     * Returns matching users, possibly an empty list.
     */
    suspend fun search(query: String): List<MatrixUser>
}
