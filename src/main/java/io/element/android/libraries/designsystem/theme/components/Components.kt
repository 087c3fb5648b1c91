/*
 * Thin wrappers over Material 3 components that fix which parameters the app uses and set its
 * defaults.
 */
package io.element.android.libraries.designsystem.theme.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    // Only text, modifier and style reach Material's Text; color and the rest keep its defaults.
    androidx.compose.material3.Text(text = text, modifier = modifier, style = style)
}

@Composable
fun Icon(
    @DrawableRes resourceId: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    // The icon comes from a drawable resource, and the default Color.Unspecified tint leaves the
    // drawable's own colors.
    androidx.compose.material3.Icon(painterResource(resourceId), contentDescription, modifier, tint)
}

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    contentWindowInsets: WindowInsets = WindowInsets(0),
    content: @Composable (PaddingValues) -> Unit,
) {
    // The content insets default to WindowInsets(0), not Material's system-bar insets. Content
    // isn't padded for the system bars unless a caller passes insets.
    androidx.compose.material3.Scaffold(modifier = modifier, topBar = topBar, snackbarHost = snackbarHost, contentWindowInsets = contentWindowInsets, content = content)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBar(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
) {
    androidx.compose.material3.TopAppBar(title = { Text(title) }, navigationIcon = navigationIcon)
}
