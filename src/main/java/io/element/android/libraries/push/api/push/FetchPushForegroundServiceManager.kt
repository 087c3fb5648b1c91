/*
 * Start and stop for a foreground presence that lasts while a push's event is fetched.
 */
package io.element.android.libraries.push.api.push

/** Keeps the app in the foreground while a push's event is fetched. */
interface FetchPushForegroundServiceManager {
    fun start()

    fun stop()
}
