/*
 * Presenters produce screen state inside composition. bindings throws ClassCastException when
 * applicationContext isn't a T.
 */
package io.element.android.libraries.architecture

import android.content.Context
import androidx.compose.runtime.Composable

fun interface Presenter<State> {
    @Composable
    fun present(): State
}

/**
 * The app's object graph, which the Application builds by hand, seen as the bindings T.
 */
inline fun <reified T> Context.bindings(): T = applicationContext as T
