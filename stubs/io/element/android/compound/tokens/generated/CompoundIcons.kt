// Stand-in for the compound icon tokens: the one icon the screens use, taken from material's icons.
package io.element.android.compound.tokens.generated

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

object CompoundIcons {
    @Composable
    fun Close(): ImageVector = Icons.Filled.Close
}
