/*
 * Calls startDM on the signed-in client and checks, through StandInServer's rooms, when a room
 * gets created, whether it is encrypted, and that an existing DM is found again.
 */
package io.element.android.libraries.matrix.impl

import io.element.android.libraries.matrix.api.core.UserId
import io.element.android.libraries.matrix.api.room.StartDMResult
import io.element.android.libraries.matrix.api.room.startDM
import io.element.android.x.BOB
import io.element.android.x.client
import io.element.android.x.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StartDMTest {
    private val client = signedIn().client

    /**
     * The server keys state by "type|stateKey", so an encryption event with an empty state key
     * shows up as "m.room.encryption|"; a result other than Success fails the cast.
     */
    private fun encrypted(result: StartDMResult) =
        "m.room.encryption|" in StandInServer.rooms.getValue((result as StartDMResult.Success).roomId.value).state

    @Test
    fun createsOnlyWhenAskedWithTheAskedEncryptionThenFindsTheExistingDm() = runBlocking {
        // With false as the second argument no room may be created, so the answer is
        // DmDoesNotExist and the server stays empty.
        assertEquals(StartDMResult.DmDoesNotExist, client.startDM(UserId(BOB), false, true))
        assertTrue(StandInServer.rooms.isEmpty())

        val created = client.startDM(UserId(BOB), true, false)
        assertEquals(false, encrypted(created))
        assertEquals(true, encrypted(client.startDM(UserId("@carol:homeserver.example"), true, true)))

        // Asking again for the first user returns that same result, and only the two created rooms
        // exist.
        assertEquals(created, client.startDM(UserId(BOB), false, true))
        assertEquals(2, StandInServer.rooms.size)
    }

    @Test
    fun answersFailureWhenTheHomeserverRefuses() = runBlocking {
        val result = client.startDM(UserId("@nobody:homeserver.example"), true, true)
        // The server's createRoom answers 404 for an unknown invitee, and the failure carries that
        // status in its message.
        assertEquals("Matrix API HTTP 404", (result as StartDMResult.Failure).throwable.message)
    }
}
