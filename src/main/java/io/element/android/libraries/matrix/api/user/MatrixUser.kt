/*
 * A Matrix user id with an optional display name that is null when none is known.
 */
package io.element.android.libraries.matrix.api.user

import io.element.android.libraries.matrix.api.core.UserId

data class MatrixUser(
    val userId: UserId,
    val displayName: String? = null,
)
