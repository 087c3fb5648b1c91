/*
 * Spacing values shared by screens.
 */
package io.element.android.libraries.designsystem.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.dp

/** A scrollable screen draws under the system bars and pads its own content. */
val scaffoldScrollableContentInsets = WindowInsets(0, 0, 0, 0)

/**
 * Bottom padding lets a list's last item clear the screen edge by 16 dp.
 */
val lazyColumnContentPadding = PaddingValues(bottom = 16.dp)
