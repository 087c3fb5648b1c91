/*
 * Value classes keep user ids, room ids and aliases distinct types over plain strings.
 */
package io.element.android.libraries.matrix.api.core

@JvmInline
value class UserId(val value: String)

@JvmInline
value class RoomId(val value: String)

@JvmInline
value class RoomAlias(val value: String)

/** A session is the signed-in user's: its value is the user id. */
typealias SessionId = UserId
