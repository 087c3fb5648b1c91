/*
 * Exposes the room's canonical alias as a no-argument function that reads the State on every call,
 * so each call sees the latest room info.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.runtime.State

import io.element.android.libraries.matrix.api.core.RoomAlias
import io.element.android.libraries.matrix.api.room.RoomInfo

internal class CanonicalAliasLambda(
    private val roomInfo: State<RoomInfo>,
) : () -> RoomAlias? {
    override fun invoke(): RoomAlias? = canonicalAlias()
    fun canonicalAlias(): RoomAlias? = roomInfo.value.canonicalAlias
}
