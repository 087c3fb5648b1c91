// Stand-in for the compound design tokens: the few text styles and colours that the screens read.
package io.element.android.compound.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

object ElementTheme {
    val typography = Typography(fontBodyLgRegular = TextStyle(fontSize = 16.sp), fontBodySmRegular = TextStyle(fontSize = 14.sp))
    /**
     * Fixed; compound's colors come from the current theme's composition.
     */
    val colors = Colors(iconSecondary = Color(0xFF656D77))

    class Typography(val fontBodyLgRegular: TextStyle, val fontBodySmRegular: TextStyle)

    class Colors(val iconSecondary: Color)
}
