/*
 * Renders the start-chat screen and turns user taps into StartChatEvent values sent through
 * state.eventSink. StartChatView holds a Scaffold with the user search list on top and, when no
 * search is active, an action list below. Picking a user may first ask the user to confirm a
 * room-history warning before a StartDM event is sent. AsyncActionView then follows
 * state.startDmAction through confirmation, progress, error and success, and opens the room on
 * success. CreateRoomActionButtonsList adds WhatsApp actions: a number dialog, a contacts dialog
 * backed by a WhatsAppContactStore, and a link dialog driven only by the whatsapp fields of the
 * state.
 */
package io.element.android.features.startchat.impl.root

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import io.element.android.compound.theme.ElementTheme
import io.element.android.compound.tokens.generated.CompoundIcons
import io.element.android.features.startchat.api.ConfirmingStartDmWithMatrixUser
import io.element.android.features.startchat.impl.R
import io.element.android.features.startchat.impl.components.UserListView
import io.element.android.libraries.designsystem.components.async.AsyncActionView
import io.element.android.libraries.designsystem.components.async.AsyncActionViewDefaults
import io.element.android.libraries.designsystem.components.button.BackButton
import io.element.android.libraries.designsystem.preview.ElementPreview
import io.element.android.libraries.designsystem.preview.PreviewsDayNight
import io.element.android.libraries.designsystem.theme.components.Icon
import io.element.android.libraries.designsystem.theme.components.Scaffold
import io.element.android.libraries.designsystem.theme.components.Text
import io.element.android.libraries.designsystem.theme.components.TopAppBar
import io.element.android.libraries.designsystem.utils.scaffoldScrollableContentInsets
import io.element.android.libraries.designsystem.utils.lazyColumnContentPadding
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.user.MatrixUser
import io.element.android.libraries.matrix.ui.components.CreateDmConfirmationBottomSheet
import io.element.android.libraries.matrix.ui.components.MatrixUserRow
import io.element.android.libraries.qrcode.QrCodeImage
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.launch
import io.element.android.compound.R as CompoundR
import io.element.android.libraries.ui.strings.R as StringsR

/**
 * Stateless entry composable: every user action leaves either as an event on state.eventSink or
 * through one of the navigation callbacks passed in.
 */
@Composable
fun StartChatView(
    state: StartChatState,
    onCloseClick: () -> Unit,
    onNewRoomClick: () -> Unit,
    onOpenDM: (RoomId) -> Unit,
    onInviteFriendsClick: () -> Unit,
    onJoinByAddressClick: () -> Unit,
    onRoomDirectorySearchClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scope tied to this composition; each user-selection tap runs inside it, so that work is
    // cancelled when this composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    Scaffold(
        modifier = modifier.fillMaxWidth(),
        topBar = {
            // If the `UserListView` is in the 'searching' state, we don't display the top bar.
            if (!state.userListState.isSearchActive()) {
                CreateRoomRootViewTopBar(
                    onCloseClick = onCloseClick,
                )
            }
        },
        contentWindowInsets = scaffoldScrollableContentInsets,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The host View is needed to reach the Activity and to read the localized dialog
            // strings for the history warning.
            val view = LocalView.current
            // recentDirectRooms is emptied only for UserListView. The action list below still reads
            // the full list from the original state.
            val userListState = state.userListState.copy(
                // Recent DM rooms are not displayed in the user list
                recentDirectRooms = persistentListOf(),
            )
            // onUserDeselected does nothing, so each tap on a user just starts the DM flow for
            // that user.
            UserListView(
                state = userListState,
                modifier = Modifier.fillMaxWidth(),
                onUserSelected = remember(coroutineScope, view, state) {
                    { matrixUser: MatrixUser ->
                        coroutineScope.launch {
                            // When a history warning applies, the DM starts only after the user
                            // accepts the dialog; declining sends CancelStartDM instead.
                            if (shouldWarnUserAboutRoomHistory()) {
                                // Comparing with false means the dialog shows only when an
                                // Activity is found and it is not being recreated; during a
                                // configuration change, or with no Activity, the tap sends no
                                // event at all.
                                if (view.getActivity()?.isChangingConfigurations == false) {
                                    if (
                                        view.showConfirmation(
                                            title = view.context.getString(R.string.screen_start_chat_warn_about_history_visibility_dialog_title),
                                            content = view.context.getString(R.string.screen_start_chat_warn_about_history_visibility_dialog_content),
                                        )
                                    ) {
                                        state.eventSink.invoke(StartChatEvent.StartDM(matrixUser))
                                    } else {
                                        state.eventSink.invoke(StartChatEvent.CancelStartDM)
                                    }
                                }
                            } else {
                                // No warning is needed, so the DM starts straight away with
                                // default options.
                                state.eventSink.invoke(StartChatEvent.StartDM(matrixUser))
                            }
                        }
                    }
                },
                onUserDeselected = {},
            )
            // Only show the button list if not in 'searching' state
            if (!state.userListState.isSearchActive()) {
                // All navigation callbacks are forwarded, and onOpenDM also serves as the handler
                // for the recent room rows in this list.
                CreateRoomActionButtonsList(
                    state = state,
                    onNewRoomClick = onNewRoomClick,
                    onInvitePeopleClick = onInviteFriendsClick,
                    onJoinByAddressClick = onJoinByAddressClick,
                    onRoomDirectorySearchClick = onRoomDirectorySearchClick,
                    onDmClick = onOpenDM,
                )
            }
        }
    }
    // Follows state.startDmAction: a confirmation step shows the bottom sheet, loading shows a
    // progress dialog, failure shows the error with retry, and success passes the room ID to
    // onOpenDM.
    AsyncActionView(
        async = state.startDmAction,
        onSuccess = { roomId ->
            onOpenDM(roomId)
        },
        onErrorDismiss = { state.eventSink(StartChatEvent.CancelStartDM) },
        confirmationContent = { data ->
            if (data !is ConfirmingStartDmWithMatrixUser) return@AsyncActionView
            CreateDmConfirmationBottomSheet(
                matrixUser = data.matrixUser,
                isUserIdentityUnknown = data.isUserIdentityUnknown,
                onConfirmed = { state.eventSink(StartChatEvent.StartDM(data.matrixUser, createIfDmDoesNotExist = true)) },
                onCancelled = { state.eventSink(StartChatEvent.CancelStartDM) },
            )
        },
        progressDialog = {
            AsyncActionViewDefaults.ProgressDialog()
        },
        onRetry = {
            val matrixUser = state.userListState.selectedUsers.firstOrNull()
            if (matrixUser != null) {
                // Retry reuses the first selected user; with no selection there is nothing to
                // retry, so the action is cancelled instead.
                state.eventSink(StartChatEvent.StartDM(matrixUser))
            } else {
                state.eventSink(StartChatEvent.CancelStartDM)
            }
        },
        errorMessage = {
            stringResource(R.string.screen_start_chat_error_starting_chat)
        }
    )
}

@Composable
private fun CreateRoomRootViewTopBar(
    onCloseClick: () -> Unit,
) {
    // Uses a close icon rather than a back arrow, wired to onCloseClick.
    TopAppBar(
        title = stringResource(StringsR.string.action_start_chat),
        navigationIcon = {
            BackButton(onClick = onCloseClick, imageVector = CompoundIcons.Close())
        },
    )
}

@Composable
private fun CreateRoomActionButtonsList(
    state: StartChatState,
    onNewRoomClick: () -> Unit,
    onInvitePeopleClick: () -> Unit,
    onJoinByAddressClick: () -> Unit,
    onRoomDirectorySearchClick: () -> Unit,
    onDmClick: (RoomId) -> Unit,
) {
    val context = LocalContext.current
    // Remembered once per composition, so the store is not rebuilt on recomposition; contacts
    // starts from store.load() and is replaced by the list that each save, delete or reload
    // returns.
    val store = remember { WhatsAppContactStore(context) }
    var contacts by remember { mutableStateOf(store.load()) }
    var showNumberDialog by remember { mutableStateOf(false) }
    var showContactsDialog by remember { mutableStateOf(false) }
    // number and name hold the input of the new-number dialog and survive cancelling it; only a
    // successful submit clears them.
    var number by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }

    if (showNumberDialog) {
        // Dialog for typing a phone number with an optional name; the number is normalized only
        // when the user submits.
        AlertDialog(
            onDismissRequest = { showNumberDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val normalized = normalizeWhatsAppNumber(number)
                        if (normalized.length >= 8) {
                            // Submits only when the normalized number has at least 8 characters;
                            // an input that normalizes to 7 characters leaves the dialog open and
                            // sends nothing. A blank name skips saving, so the chat opens without
                            // a stored contact.
                            if (name.isNotBlank()) {
                                // Guarda el contacto al comenzar el chat.
                                contacts = store.saveContact(name, normalized)
                            }
                            // Order: close the dialog, send StartWhatsAppDM with the normalized
                            // number, then clear both fields for the next use.
                            showNumberDialog = false
                            state.eventSink(StartChatEvent.StartWhatsAppDM(normalized))
                            number = ""
                            name = ""
                        }
                    }
                ) { Text("Abrir chat") }
            },
            dismissButton = {
                TextButton(onClick = { showNumberDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Nuevo número de WhatsApp") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Escribe el número con código de país. Si escribes un número mexicano de 10 dígitos, RUN agregará +52 automáticamente.")
                    TextField(
                        value = number,
                        onValueChange = { number = it },
                        label = { Text("Número") },
                        placeholder = { Text("+52 55 1234 5678") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    TextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Nombre opcional") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    if (showContactsDialog) {
        // Tapping a row closes the dialog and starts a WhatsApp DM with that contact's number,
        // while the delete button keeps the dialog open and swaps in the list returned by
        // deleteContact.
        AlertDialog(
            onDismissRequest = { showContactsDialog = false },
            confirmButton = {
                TextButton(onClick = { showContactsDialog = false }) { Text("Cerrar") }
            },
            title = { Text("Contactos guardados") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (contacts.isEmpty()) {
                        Text("Todavía no tienes contactos guardados en RUN.")
                    } else {
                        contacts.forEach { contact ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        showContactsDialog = false
                                        state.eventSink(StartChatEvent.StartWhatsAppDM(contact.number))
                                    }
                                    .padding(horizontal = 4.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(contact.name, style = ElementTheme.typography.fontBodyLgRegular)
                                    // The plus sign is added only for display; StartWhatsAppDM
                                    // receives the stored value unchanged.
                                    Text("+${contact.number}", style = ElementTheme.typography.fontBodySmRegular)
                                }
                                TextButton(
                                    onClick = {
                                        contacts = store.deleteContact(contact.number)
                                    }
                                ) { Text("Borrar") }
                            }
                        }
                    }
                }
            },
        )
    }

    // The link dialog stays up while any one of these five fields is set; dismissing only sends
    // DismissWhatsAppLink, and clearing the fields is left to the state holder.
    if (state.whatsappQrData != null || state.whatsappLinking || state.whatsappLinked || state.whatsappUnlinked || state.whatsappLinkError != null) {
        AlertDialog(
            onDismissRequest = { state.eventSink(StartChatEvent.DismissWhatsAppLink) },
            confirmButton = {
                if (state.whatsappLinked) {
                    TextButton(onClick = { state.eventSink(StartChatEvent.UnlinkWhatsApp) }) { Text("Desvincular") }
                } else if (state.whatsappUnlinked || state.whatsappLinkError != null) {
                    TextButton(onClick = { state.eventSink(StartChatEvent.DismissWhatsAppLink) }) { Text("Cerrar") }
                }
            },
            dismissButton = {
                if (!state.whatsappLinked && !state.whatsappUnlinked) {
                    TextButton(onClick = { state.eventSink(StartChatEvent.DismissWhatsAppLink) }) { Text("Cancelar") }
                }
            },
            title = {
                Text(
                    when {
                        state.whatsappLinked -> "WhatsApp vinculado"
                        state.whatsappUnlinked -> "WhatsApp desvinculado"
                        else -> "Vincular WhatsApp"
                    }
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // First match wins: linked, then unlinked, then error, then QR code, then the
                    // preparing message. A state with both a QR code and an error shows only the
                    // error text; a state with only whatsappLinking set shows the preparing
                    // message.
                    when {
                        state.whatsappLinked -> Text("WhatsApp está vinculado a RUN.")
                        state.whatsappUnlinked -> Text("Listo. WhatsApp fue desvinculado de RUN.")
                        state.whatsappLinkError != null -> Text(state.whatsappLinkError ?: "No se pudo vincular WhatsApp.")
                        state.whatsappQrData != null -> {
                            Text("En WhatsApp abre Dispositivos vinculados, toca Vincular dispositivo y escanea este código.")
                            QrCodeImage(data = state.whatsappQrData, modifier = Modifier.size(240.dp), false)
                        }
                        else -> Text("Preparando el código QR…")
                    }
                }
            },
        )
    }
    // Row order: create group, link WhatsApp, new WhatsApp number, WhatsApp contacts, then the
    // recent direct rooms.
    LazyColumn(
        contentPadding = lazyColumnContentPadding,
    ) {
        item {
            CreateRoomActionButton(
                iconRes = CompoundR.drawable.ic_compound_plus,
                text = "Crear grupo",
                onClick = onNewRoomClick,
            )
        }
        item {
            CreateRoomActionButton(
                iconRes = CompoundR.drawable.ic_compound_link,
                text = "Vincular WhatsApp",
                onClick = { state.eventSink(StartChatEvent.LinkWhatsApp) },
            )
        }
        item {
            CreateRoomActionButton(iconRes = CompoundR.drawable.ic_compound_plus, text = "Nuevo número de WhatsApp", onClick = { showNumberDialog = true })
        }
        item {
            // Reloads from the store before opening, so the dialog shows the store's current
            // contents rather than the list held since the last change.
            CreateRoomActionButton(iconRes = CompoundR.drawable.ic_compound_list_bulleted, text = "Contactos de WhatsApp", onClick = { contacts = store.load(); showContactsDialog = true })
        }
        // The check uses the unfiltered list, so if every recent room is a WhatsApp bridge room
        // the block still runs but adds no user rows.
        if (state.userListState.recentDirectRooms.isNotEmpty()) {
            item {
            }
            // WhatsApp bridge rooms are hidden from the recent DM list
            state.userListState.recentDirectRooms.filterNot { room ->
                val userId = room.matrixUser.userId.value
                // Both prefixes include the colon, so "@whatsapp:server" is hidden while
                // "@whatsappfan:server" stays in the list.
                userId.startsWith("@whatsappbot:") || userId.startsWith("@whatsapp:")
            }.forEach { recentDirectRoom ->
                item {
                    // Tapping a row opens the existing room by its RoomId through onDmClick,
                    // bypassing the StartDM flow and its history warning.
                    MatrixUserRow(
                        matrixUser = recentDirectRoom.matrixUser,
                        modifier = Modifier.clickable { onDmClick(recentDirectRoom.roomId) },
                    )
                }
            }
        }
    }
}

/**
 * A fixed 56dp row with a decorative icon (no content description) and a label; the whole row,
 * including padding, is the click target.
 */
@Composable
private fun CreateRoomActionButton(
    @DrawableRes iconRes: Int,
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            resourceId = iconRes,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = ElementTheme.colors.iconSecondary,
        )
        Text(
            text = text,
            style = ElementTheme.typography.fontBodyLgRegular,
        )
    }
}

@PreviewsDayNight
@Composable
internal fun StartChatViewPreview(
    @PreviewParameter(StartChatStatePreviewParam::class) state: StartChatState,
) = ElementPreview {
    // Preview with no-op callbacks; each state comes from StartChatStatePreviewParam, rendered in
    // day and night themes.
    StartChatView(
        state = state,
        onCloseClick = {},
        onNewRoomClick = {},
        onOpenDM = {},
        onInviteFriendsClick = {},
        onJoinByAddressClick = {},
        onRoomDirectorySearchClick = {},
    )
}
