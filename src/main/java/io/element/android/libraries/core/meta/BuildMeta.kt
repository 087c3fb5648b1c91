/*
 * Build information handed to features; here only the application name.
 */
package io.element.android.libraries.core.meta

data class BuildMeta(
    val applicationName: String,
)
