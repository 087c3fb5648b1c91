/*
 * An icon button whose content description is always "Cerrar", whichever icon the caller passes.
 */
package io.element.android.libraries.designsystem.components.button

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun BackButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
) {
    IconButton(onClick = onClick) { Icon(imageVector, contentDescription = "Cerrar") }
}
