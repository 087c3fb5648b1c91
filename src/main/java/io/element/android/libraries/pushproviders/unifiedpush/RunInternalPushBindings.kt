/*
 * Lets the push service and receivers, which Android constructs, receive their injected fields by
 * calling inject.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.ContributesTo

@ContributesTo(AppScope::class)
interface RunInternalPushBindings {
    fun inject(service: RunPushService)
    fun inject(receiver: RunInternalDistributorReceiver)
    fun inject(receiver: RunPushBootReceiver)
}
