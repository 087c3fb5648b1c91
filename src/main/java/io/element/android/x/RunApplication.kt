/*
 * Builds and holds the app's object graph by hand. Push and session objects are lazy singletons
 * created on first use, the Matrix client is cached per stored session, and presenters are built
 * fresh on every call around a client passed in. Push components receive their collaborators
 * through the inject methods, which assign fields instead of passing constructor arguments, so a
 * component must be injected before it uses them.
 */
package io.element.android.x

import android.app.Application
import com.codextext.android.debug.R
import io.element.android.features.roomdetails.impl.RoomDetailsPresenter
import io.element.android.features.startchat.impl.DefaultStartDMAction
import io.element.android.features.startchat.impl.root.StartChatPresenter
import io.element.android.features.startchat.impl.userlist.UserListDataStore
import io.element.android.features.startchat.impl.userlist.UserListPresenter
import io.element.android.libraries.core.meta.BuildMeta
import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.impl.HttpMatrixClient
import io.element.android.libraries.mediaupload.impl.DefaultMediaSender
import io.element.android.libraries.push.impl.DefaultPushHandler
import io.element.android.libraries.push.impl.push.DefaultFetchPushForegroundServiceManager
import io.element.android.libraries.pushproviders.unifiedpush.DefaultUnifiedPushDistributorProvider
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalPushBindings
import io.element.android.libraries.pushproviders.unifiedpush.RunPushBootReceiver
import io.element.android.libraries.pushproviders.unifiedpush.RunPushService
import io.element.android.libraries.pushproviders.unifiedpush.RunPushStore
import io.element.android.libraries.pushproviders.unifiedpush.UnifiedPushParser
import io.element.android.libraries.pushstore.impl.clientsecret.DefaultPushClientSecret
import io.element.android.libraries.sessionstorage.impl.PreferencesSessionStore
import io.element.android.libraries.usersearch.impl.MatrixUserRepository

/**
 * The app's object graph, written by hand: each class is created once, here, and handed on.
 */
class RunApplication : Application(), RunInternalPushBindings {
    /**
     * Shared by client lookup, the push handler and presenters, so all of them read the same
     * stored sessions.
     */
    val sessionStore by lazy { PreferencesSessionStore(this) }
    val unifiedPushDistributorProvider by lazy { DefaultUnifiedPushDistributorProvider(this) }
    private val pushStore by lazy { RunPushStore(this) }
    private val pushClientSecret by lazy { DefaultPushClientSecret(this) }
    /**
     * Uses sessionStore and pushClientSecret, which are created on first use of the handler if
     * they do not exist yet.
     */
    private val pushHandler by lazy { DefaultPushHandler(this, sessionStore, pushClientSecret) }
    private val fetchPushForegroundServiceManager by lazy { DefaultFetchPushForegroundServiceManager(this) }
    private val unifiedPushParser by lazy { UnifiedPushParser() }
    /**
     * The last client built; compared with the latest session on every matrixClient call.
     */
    private var matrixClient: HttpMatrixClient? = null

    /** The client of the stored session; null while no session is stored. */
    fun matrixClient(): MatrixClient? {
        // Reads the latest session on every call, so a session stored after startup is picked up
        // on the next call.
        val session = sessionStore.getLatestSession() ?: return null
        // SessionData is a data class, so a client is reused only for the same user id, token and
        // homeserver URL. For example, a new access token for the same user builds and caches a
        // new client.
        return matrixClient?.takeIf { it.session == session } ?: HttpMatrixClient(session).also { matrixClient = it }
    }

    /**
     * Every call builds new presenter, repository, data-store and action objects around the client
     * it is given.
     */
    fun startChatPresenter(client: MatrixClient) = StartChatPresenter(
        presenterFactory = UserListPresenter.Factory(client),
        userRepository = MatrixUserRepository(client),
        userListDataStore = UserListDataStore(),
        startDMAction = DefaultStartDMAction(client),
        buildMeta = BuildMeta(applicationName = getString(R.string.app_name)),
        matrixClient = client,
        sessionStore = sessionStore,
    )

    /**
     * Suspends because getRoom makes network requests; its exceptions reach the caller, which
     * MainActivity catches.
     */
    suspend fun roomDetailsPresenter(client: MatrixClient, roomId: RoomId) =
        RoomDetailsPresenter(client, client.getRoom(roomId), sessionStore, client.notificationSettingsService())

    /**
     * Also loads the room first, so it can throw in the same way.
     */
    suspend fun mediaSender(client: MatrixClient, roomId: RoomId) = DefaultMediaSender(client.getRoom(roomId))

    /**
     * Sets every field RunPushService reads, using the same handler, store and secret instances as
     * the rest of the graph.
     */
    override fun inject(service: RunPushService) {
        service.store = pushStore
        service.pushParser = unifiedPushParser
        service.pushHandler = pushHandler
        service.pushClientSecret = pushClientSecret
        service.fetchPushForegroundServiceManager = fetchPushForegroundServiceManager
    }

    /**
     * The distributor receiver, the boot receiver and the service all share the single pushStore.
     */
    override fun inject(receiver: RunInternalDistributorReceiver) {
        receiver.store = pushStore
    }

    override fun inject(receiver: RunPushBootReceiver) {
        receiver.store = pushStore
    }
}
