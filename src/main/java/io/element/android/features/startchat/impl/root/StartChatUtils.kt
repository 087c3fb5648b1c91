/*
 * Helpers for the start chat screen. The dialog helper bridges a callback-based AlertDialog into a
 * suspending call that resumes with the user's choice.
 */
package io.element.android.features.startchat.impl.root

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.view.View
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Digits only; a 10-digit (Mexican) number gets the country code 52 in front.
 */
fun normalizeWhatsAppNumber(rawNumber: String): String {
    val digits = rawNumber.filter(Char::isDigit)
    // "+52 55 1234 5678" has 12 digits and is kept as is; "(55) 1234-5678" has 10 and becomes
    // "525512345678".
    return if (digits.length == 10) "52$digits" else digits
}

/**
 * Every DM started from the user list shares the room's history with the invited user, so the user is always asked first.
 */
internal fun shouldWarnUserAboutRoomHistory(): Boolean = true

internal fun View.getActivity(): Activity? {
    var context = context
    // A view's context may be wrapped. The loop unwraps baseContext until it reaches an Activity
    // or a non-wrapper, then gives null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Asks a yes/no question in a dialog; true when the user accepts. The dialog goes away when the caller is cancelled.
 */
internal suspend fun View.showConfirmation(title: String, content: String): Boolean = suspendCancellableCoroutine { continuation ->
    val answer = { accepted: Boolean -> if (continuation.isActive) continuation.resume(accepted) }
    // Both buttons and the cancel listener go through answer, whose isActive check stops a later
    // callback from resuming again.
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(content)
        .setPositiveButton("Continuar") { _, _ -> answer(true) }
        .setNegativeButton("Cancelar") { _, _ -> answer(false) }
        .setOnCancelListener { answer(false) }
        .show()
    continuation.invokeOnCancellation { dialog.dismiss() }
}
