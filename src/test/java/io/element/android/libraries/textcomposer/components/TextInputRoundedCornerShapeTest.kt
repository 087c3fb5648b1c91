/*
 * Composes textInputRoundedCornerShape for a given composer mode inside a Robolectric
 * ComponentActivity, reads its top-start corner, and checks that editing gets a smaller radius
 * than normal input.
 */
package io.element.android.libraries.textcomposer.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import io.element.android.libraries.textcomposer.model.MessageComposerMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class TextInputRoundedCornerShapeTest {
    private fun cornerDp(mode: MessageComposerMode): Float {
        var corner = 0f
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // With Density(1f) one dp is one pixel, so the value is the radius in dp; the 200 by
            // 200 size only matters for corners given as a percentage.
            corner = textInputRoundedCornerShape(mode).topStart.toPx(Size(200f, 200f), Density(1f))
        }
        // Idling the main looper runs the composition, so corner has been set before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return corner
    }

    @Test
    fun specialModesGetSmallerCorners() {
        // Edit mode gets 26, two less than the 28 of Normal.
        assertEquals(26f, cornerDp(MessageComposerMode.Edit("\$event")))
        assertEquals(28f, cornerDp(MessageComposerMode.Normal))
    }
}
