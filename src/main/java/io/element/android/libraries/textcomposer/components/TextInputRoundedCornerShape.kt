/*
 * Builds the rounded shape for the composer's text input. Its corner radius animates to 26 dp for
 * special composer modes and to 28 dp for all other modes.
 */
package io.element.android.libraries.textcomposer.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import io.element.android.libraries.textcomposer.model.MessageComposerMode

@Composable
fun textInputRoundedCornerShape(
    composerMode: MessageComposerMode,
): RoundedCornerShape {
    val roundCornerSmall = 26.dp
    val roundCornerLarge = 28.dp
    val roundedCornerSize = if (composerMode is MessageComposerMode.Special) {
        roundCornerSmall
    } else {
        roundCornerLarge
    }
    // When the mode changes, the animation retargets a 100 ms tween. A new shape is then returned
    // on each frame until the radius settles.
    val roundedCornerSizeState = animateDpAsState(
        targetValue = roundedCornerSize,
        label = "roundedCornerSizeAnimation",
        animationSpec = tween(
            durationMillis = 100,
            delayMillis = 0,
        ),
    )
    return RoundedCornerShape(roundedCornerSizeState.value)
}
