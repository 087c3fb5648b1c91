/*
 * Models a one-off action's lifecycle as a sealed hierarchy. The out T lets the data-free states,
 * typed Nothing, fit any AsyncAction<T>.
 */
package io.element.android.libraries.architecture

/**
 * The state of a one-off action: not started, running, waiting for the user's confirmation, done or failed.
 */
sealed interface AsyncAction<out T> {
    data object Uninitialized : AsyncAction<Nothing>

    data object Loading : AsyncAction<Nothing>

    /** Waits for the user's answer; what to confirm is told by the implementing class. */
    interface Confirming : AsyncAction<Nothing>

    data class Success<out T>(val data: T) : AsyncAction<T>

    /**
     * Failure keeps the Throwable for the view's error text.
     */
    data class Failure(val error: Throwable) : AsyncAction<Nothing>
}
