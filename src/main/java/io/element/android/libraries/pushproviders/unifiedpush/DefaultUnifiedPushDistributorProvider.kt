/*
 * Works out which UnifiedPush distributors the app offers. It asks the UnifiedPush connector for
 * the installed distributor packages, and returns one entry for the app's own package when that
 * package is among them, or an empty list otherwise.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import android.content.Context
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.ContributesBinding
import io.element.android.libraries.di.annotations.ApplicationContext
import io.element.android.libraries.pushproviders.api.Distributor
import org.unifiedpush.android.connector.UnifiedPush

@ContributesBinding(AppScope::class)
class DefaultUnifiedPushDistributorProvider(
    @ApplicationContext private val context: Context,
) : UnifiedPushDistributorProvider {
    override fun getDistributors(): List<Distributor> {
        // Only the app's own built-in distributor is exposed.
        val installedDistributors = UnifiedPush.getDistributors(context)
        // Other installed distributors are ignored, so the result holds at most one entry.
        return if (installedDistributors.contains(context.packageName)) {
            listOf(
                Distributor(
                    context.packageName,
                    "RUN",
                )
            )
        } else {
            emptyList()
        }
    }
}
