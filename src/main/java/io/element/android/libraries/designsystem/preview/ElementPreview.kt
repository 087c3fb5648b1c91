/*
 * PreviewsDayNight renders a preview twice, once in night UI mode. ElementPreview wraps the
 * previewed content in MaterialTheme and a Surface so it draws on a themed background.
 */
package io.element.android.libraries.designsystem.preview

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(name = "Day")
@Preview(name = "Night", uiMode = Configuration.UI_MODE_NIGHT_YES)
annotation class PreviewsDayNight

@Composable
fun ElementPreview(content: @Composable () -> Unit) {
    MaterialTheme { Surface { content() } }
}
