/*
 * Restarts the push service after device boot, user unlock or an app update, but only when the
 * store holds at least one saved push entry. The store is injected from the context's bindings
 * inside onReceive, so it can be read only after that step.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import dev.zacsweers.metro.Inject
import io.element.android.libraries.architecture.bindings

class RunPushBootReceiver : BroadcastReceiver() {
    @Inject
    lateinit var store: RunPushStore

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Receiver ejecutado: ${intent.action}")
        // Injection has to happen before store is read, because the lateinit field would throw if
        // it were accessed while still unset.
        context.bindings<RunInternalPushBindings>().inject(this)
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val entries = store.allEntries()
                Log.i(TAG, "Entradas push guardadas: ${entries.size}")
                if (entries.isNotEmpty()) {
                    Log.i(TAG, "Iniciando RunPushService")
                    // ContextCompat calls startForegroundService on Android 8 and later and plain
                    // startService on older versions.
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, RunPushService::class.java),
                    )
                } else {
                    Log.w(TAG, "No hay entradas push guardadas; servicio no iniciado")
                }
            }
        }
    }

    companion object {
        private const val TAG = "RUN_PUSH_BOOT"
    }
}
