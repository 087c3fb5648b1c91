/*
 * Launches the app once a DM exists and waits for the DM's row before capturing anything, so the
 * dump and the picture show a filled list rather than an empty first frame. The DM is created
 * before launch for that reason, and the capture runs on the main thread through onActivity.
 */
package io.element.android.x

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: Robolectric hosts MainActivity with the stand-in server running and a
 * stored session of Alice (who has a DM with Bob), prints what the screen shows and saves it as target/start-chat.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Empty rule: ActivityScenario starts the activity, and the rule only queries its Compose
     * tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = signedIn()
        app.createDM(BOB)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
            // The unmerged tree prints every node rather than merged semantics.
            println(compose.onRoot(useUnmergedTree = true).printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // GraphicsMode NATIVE makes Robolectric draw real pixels, and the bitmap takes the
                // decor view's laid-out size.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target folder must
                // already exist, or outputStream throws.
                File("target/start-chat.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/start-chat.png")
        }
    }
}
