/*
 * Shared setup for the Robolectric tests. signedIn empties StandInServer and stores a session,
 * after which client and createDM act as that user. The Compose helpers wait up to 10 s for text
 * before they act, so a test fails on a timeout rather than on an absent node.
 */
package io.element.android.x

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.core.UserId
import kotlinx.coroutines.runBlocking
import standin.SignInStandIn
import standin.StandInServer

const val ALICE = "@alice:homeserver.example"
const val BOB = "@bob:homeserver.example"

/** An emptied stand-in server and a stored session of [userId]: the app as it starts after a login. */
fun signedIn(userId: String = ALICE): RunApplication {
    StandInServer.start()
    val app = ApplicationProvider.getApplicationContext<RunApplication>()
    SignInStandIn.signIn(app, userId)
    return app
}

/**
 * !! turns a null client into a NullPointerException at the call site.
 */
val RunApplication.client: MatrixClient get() = matrixClient()!!

/**
 * runBlocking lets plain test code call the suspending createDM and get the new room's id.
 */
fun RunApplication.createDM(userId: String): RoomId = runBlocking { client.createDM(UserId(userId), true) }

fun ComposeTestRule.waitFor(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) {
    waitFor(text)
    // waitFor matches substrings, but onNodeWithText matches the whole text and needs exactly one
    // such node, so the text clicked must be a node's full text.
    onNodeWithText(text).performClick()
}

/**
 * No wait first, so the "Cerrar" button must already be on screen.
 */
fun ComposeTestRule.close() = onNodeWithContentDescription("Cerrar").performClick()
