package io.element.android.x

import androidx.test.core.app.ApplicationProvider
import io.element.android.libraries.matrix.api.MatrixClient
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

val RunApplication.client: MatrixClient get() = matrixClient()!!
