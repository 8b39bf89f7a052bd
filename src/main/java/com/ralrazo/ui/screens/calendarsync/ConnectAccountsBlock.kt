/*
 * Lists connected calendar accounts and the providers that can still be connected, and opens the
 * matching sheets and confirmation dialog. The block keeps two pieces of local state, the open
 * AccountSheet and the account awaiting disconnect. Card and row callbacks either call
 * CalendarAccountsState directly or set one of those two values. AccountSheets draws whichever
 * sheet is set and moves between sheets through onSheetChange. Connecting and two-way sync are
 * checked against the unlock functions when the user acts, and a locked feature swaps in an
 * upgrade sheet instead. SignInProblem shows sign-in failures that the password sheet does not
 * show itself.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SignInMethod
import com.ralrazo.calendarsync.SignInOutcome
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.calendarsync.calendarSyncIsUnlocked
import com.ralrazo.calendarsync.twoWaySyncIsUnlocked
import com.ralrazo.calendarsync.enabledByFeatureFlag
import com.ralrazo.entitlements.Feature
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.ConfirmStopSyncDialog
import com.ralrazo.ui.components.TagPickerBottomSheet

/**
 * Lists the connected calendar accounts and the providers that can still be
 * connected, and opens the sheets and confirmations that go with them.
 *
 * @param accountsLabel the label above the connected accounts.
 * @param onRedeemCode offered on the upgrade sheet, which closes after it runs.
 */
@Composable
fun ColumnScope.ConnectAccountsBlock(
    state: CalendarAccountsState,
    tags: List<EventTag>,
    onCreateTag: (title: String, colour: Colour) -> EventTag,
    accountsLabel: String? = "Accounts",
    onRedeemCode: (() -> Unit)? = null,
) {
    // The open sheet — only one at a time.
    var sheet by remember { mutableStateOf<AccountSheet?>(null) }
    // The account awaiting disconnect confirmation; null when the dialog is closed.
    var disconnecting by remember { mutableStateOf<CalendarAccount?>(null) }

    // Both dialog choices call disconnect with the matching keepEvents flag and then clear the
    // state so the dialog closes; dismissing clears it without disconnecting anything.
    disconnecting?.let { account ->
        ConfirmStopSyncDialog(
            sourceName = "your ${account.provider.label} account, ${account.emailAddress}",
            onRemoveEvents = {
                state.disconnect(account.id, keepEvents = false)
                disconnecting = null
            },
            onKeepEvents = {
                state.disconnect(account.id, keepEvents = true)
                disconnecting = null
            },
            onDismiss = { disconnecting = null },
        )
    }

    // ── Connected accounts ─────────────────────────────────────────
    if (state.accounts.isNotEmpty()) {
        // A null label drops only the heading; the account cards still render.
        accountsLabel?.let { SyncSectionLabel(it) }
        for (account in state.accounts) {
            // Each card's callbacks capture that card's account, so every state call is keyed by
            // account.id.
            ConnectedAccountCard(
                account = account,
                calendars = state.calendarsFor(account.id),
                modifier = Modifier.padding(bottom = 12.dp),
                lastSyncedLabel = state.lastSyncLabel(account.id),
                onSyncNow = if (account.provider.signIn == SignInMethod.Browser) {
                    { state.syncEvents(account.id) }
                } else {
                    // Only providers that sign in through the browser get a sync-now handler;
                    // password providers get null.
                    null
                },
                syncing = state.syncing == account.id,
                onDirectionChange = { direction ->
                    // Two-way sync needs an upgrade; ask for it instead of changing direction.
                    if (direction == SyncDirection.BothWays && !twoWaySyncIsUnlocked()) {
                        sheet = AccountSheet.UpgradeRequired(Feature.TwoWaySync)
                    } else {
                        // Any other change is applied directly, including a move away from
                        // BothWays, which needs no unlock.
                        state.setDirection(account.id, direction)
                    }
                },
                onAddNewEventsChange = { addNew ->
                    state.setAddNewEvents(account.id, addNew)
                },
                onOpenCalendars = { sheet = AccountSheet.Calendars(account.id) },
                onOpenWriteTarget = { sheet = AccountSheet.WriteTarget(account.id) },
                onGrantWriteScope = { state.grantWriteScope(account.id) },
                onDisconnect = { disconnecting = account },
            )
        }
    }

    // ── Connect another ────────────────────────────────────────────
    val available = state.availableProviders.filter { it.enabledByFeatureFlag }
    // The else branch runs whenever the flag-filtered list is empty, whether or not any accounts
    // are connected.
    if (available.isNotEmpty()) {
        // The spacer only separates this section from account cards above it.
        if (state.accounts.isNotEmpty()) Spacer(Modifier.height(10.dp))
        // The heading depends on whether anything is connected yet.
        SyncSectionLabel(if (state.accounts.isEmpty()) "Choose a provider" else "Add another")
        SyncCard(Modifier.helpTopic("sync.connect")) {
            available.forEachIndexed { index, provider ->
                if (index > 0) {
                    // A divider goes before every row except the first, so three providers get two
                    // dividers.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        thickness = 1.dp,
                        color = LocalCalendarColors.current.divider,
                    )
                }
                // The row is busy only while state.connecting names this provider; connecting
                // holds a single provider, so at most one row is busy.
                ProviderRow(
                    provider = provider,
                    busy = state.connecting == provider,
                    onConnect = {
                        sheet = if (calendarSyncIsUnlocked()) {
                            // The unlock check runs at tap time, so the same row opens either the
                            // sign-in sheet or the upgrade sheet.
                            AccountSheet.SignIn(provider)
                        } else {
                            AccountSheet.UpgradeRequired(Feature.ConnectedCalendarSync)
                        }
                    },
                )
            }
        }
    } else {
        SyncEmptyState("Every provider Calendite knows about is connected.")
    }

    // Shown below both sections whatever sheet is open; returns nothing for outcomes handled
    // elsewhere.
    SignInProblem(state.lastFailure)

    // Sheets get the setter so they can close themselves or switch to another sheet without owning
    // the state.
    AccountSheets(
        sheet = sheet,
        state = state,
        tags = tags,
        onCreateTag = onCreateTag,
        onSheetChange = { sheet = it },
        onRedeemCode = onRedeemCode,
    )
}

/** Shows the open sheet, if any. */
@Composable
private fun AccountSheets(
    sheet: AccountSheet?,
    state: CalendarAccountsState,
    tags: List<EventTag>,
    onCreateTag: (title: String, colour: Colour) -> EventTag,
    onSheetChange: (AccountSheet?) -> Unit,
    onRedeemCode: (() -> Unit)?,
) {
    // Every AccountSheet case is handled, and a null sheet draws nothing.
    when (sheet) {
        null -> Unit
        is AccountSheet.SignIn -> when (sheet.provider.signIn) {
            // For browser sign-in, a locked BothWays choice replaces this sheet with the upgrade
            // sheet. Otherwise the sheet starts the connect and closes at once, without waiting
            // for the outcome.
            SignInMethod.Browser -> SignInSheet(
                provider = sheet.provider,
                onSignIn = { direction, addNewEvents ->
                    if (direction == SyncDirection.BothWays && !twoWaySyncIsUnlocked()) {
                        onSheetChange(AccountSheet.UpgradeRequired(Feature.TwoWaySync))
                    } else {
                        state.connect(sheet.provider, direction, addNewEvents)
                        onSheetChange(null)
                    }
                },
                onDismiss = { onSheetChange(null) },
                configured = state.canSignIn(sheet.provider),
            )
            SignInMethod.Password -> {
                // A failed sign-in keeps the sheet open; a good one shuts it.
                val connected = state.accounts.any { it.provider == sheet.provider }
                // The effect is keyed on connected, so it reruns when an account for this provider
                // appears and then closes the sheet.
                LaunchedEffect(connected) { if (connected) onSheetChange(null) }
                PasswordSignInSheet(
                    provider = sheet.provider,
                    failure = state.lastFailure,
                    busy = state.connecting == sheet.provider,
                    onSignIn = { direction, addNewEvents, email, password, serverUrl ->
                        if (direction == SyncDirection.BothWays && !twoWaySyncIsUnlocked()) {
                            onSheetChange(AccountSheet.UpgradeRequired(Feature.TwoWaySync))
                        } else {
                            // The sheet stays open here; it closes through the effect above once
                            // the account list gains this provider.
                            state.connectWithPassword(
                                provider = sheet.provider,
                                direction = direction,
                                emailAddress = email,
                                password = password,
                                serverUrl = serverUrl,
                                addNewEvents = addNewEvents,
                            )
                        }
                    },
                    onDismiss = { onSheetChange(null) },
                )
            }
        }
        is AccountSheet.Calendars -> {
            // The account may have been disconnected while its sheet was open; a missing id closes
            // the sheet instead of drawing it.
            val account = state.accounts.firstOrNull { it.id == sheet.accountId }
            if (account == null) {
                onSheetChange(null)
            } else CalendarTagSheet(
                accountLabel = sheetLabel(account),
                calendars = state.calendarsFor(account.id),
                tags = tags,
                onToggleIncluded = { calendarId, included ->
                    state.setCalendarIncluded(account.id, calendarId, included)
                },
                onPickTag = { calendarId ->
                    onSheetChange(AccountSheet.PickTag(account.id, calendarId))
                },
                onUseSuggestedTag = { calendarId, tagName ->
                    state.setCalendarTag(account.id, calendarId, tagName)
                },
                onDismiss = { onSheetChange(null) },
            )
        }
        is AccountSheet.WriteTarget -> {
            // Same guard as the calendars sheet: a write-target sheet for a vanished account
            // closes.
            val account = state.accounts.firstOrNull { it.id == sheet.accountId }
            if (account == null) {
                onSheetChange(null)
            } else WriteTargetSheet(
                accountLabel = sheetLabel(account),
                providerLabel = account.provider.label,
                calendars = state.calendarsFor(account.id),
                selectedCalendarId = account.writeCalendarId,
                canCreateCalendars = account.canCreateCalendars,
                creating = state.creatingCalendar,
                createFailure = state.calendarFailure,
                onSelect = { state.setWriteTarget(account.id, it) },
                onCreate = { name -> state.createWriteCalendar(account.id, name) },
                onAskToMakeCalendars = {
                    state.grantWriteScope(account.id)
                    onSheetChange(null)
                },
                onDismiss = { onSheetChange(null) },
            )
        }
        is AccountSheet.PickTag -> {
            // The calendar can be missing. Its tagName is then null, no tag name equals null, and
            // the picker falls back to "no_tag".
            val calendar = state.calendarsFor(sheet.accountId)
                .firstOrNull { it.calendarId == sheet.calendarId }
            // Tags match by name ignoring case, so a calendar tagged "work" selects the tag named
            // "Work".
            val selected = tags.firstOrNull {
                it.name.equals(calendar?.tagName, ignoreCase = true)
            }
            // Selecting or dismissing returns to the same account's calendars sheet rather than
            // closing. "no_tag", or an id with no matching tag, stores a null tag name.
            TagPickerBottomSheet(
                tags = tags,
                selectedTagId = selected?.id ?: "no_tag",
                onTagSelected = { tagId ->
                    val name = if (tagId == "no_tag") null else tags.firstOrNull { it.id == tagId }?.name
                    state.setCalendarTag(sheet.accountId, sheet.calendarId, name)
                    onSheetChange(AccountSheet.Calendars(sheet.accountId))
                },
                onCreateTag = onCreateTag,
                onDismiss = { onSheetChange(AccountSheet.Calendars(sheet.accountId)) },
            )
        }
        is AccountSheet.UpgradeRequired -> SyncUpgradeSheet(
            feature = sheet.feature,
            onRedeemCode = onRedeemCode?.let {
                { it(); onSheetChange(null) }
            },
            onDismiss = { onSheetChange(null) },
        )
    }
}

/**
 * Builds the sheet heading from the provider label in upper case, a middle dot and the account's
 * email address.
 */
private fun sheetLabel(account: CalendarAccount): String =
    "${account.provider.label.uppercase()} · ${account.emailAddress}"

/** One row in the "connect another" card: mark, name, one-line description, Connect. */
@Composable
private fun ProviderRow(
    provider: CalendarProvider,
    busy: Boolean,
    onConnect: () -> Unit,
) {
    // Colours and the body font come from composition locals, so the row follows whatever theme is
    // provided above it.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The provider mark sits on the left, with a 12 dp gap before the text column.
        ProviderMark(provider)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, which pushes the Connect button to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                text = provider.label,
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
            // A second, muted line shows the provider's sign-in hint under its name.
            Text(
                text = provider.signInHint(),
                color = colors.muted,
                fontSize = 12.5.sp,
                fontFamily = inter,
            )
        }
        // busy is passed straight through, so the button reflects this provider's in-flight
        // connect.
        ConnectButton("Connect", onConnect, busy = busy)
    }
}

/** A one-line message for the last sign-in failure, when it is worth showing here. */
@Composable
private fun SignInProblem(outcome: SignInOutcome?) {
    val colors = LocalCalendarColors.current
    // The when covers every outcome; those in the first group return before any Text is drawn.
    val message = when (outcome) {
        // The password sheet shows these itself.
        SignInOutcome.WrongPassword,
        SignInOutcome.ServerNotFound,
        null,
        is SignInOutcome.Connected,
        SignInOutcome.Cancelled,
        SignInOutcome.InBrowser,
        -> return
        // NotConfigured gets a fixed message, and Failed shows its own reason.
        SignInOutcome.NotConfigured ->
            "This build has no sign-in credentials, so accounts cannot be connected yet."
        is SignInOutcome.Failed -> outcome.reason
    }
    // The message is drawn in the danger colour, indented slightly from the cards above.
    Text(
        text = message,
        modifier = Modifier.padding(start = 2.dp, top = 12.dp),
        color = colors.danger,
        fontSize = 12.5.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 18.sp,
    )
}

// ── Preview ────────────────────────────────────────────────────────────────
// Preview — empty state (no accounts connected).

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConnectAccountsBlock_Empty_Preview() {
    // Supplies the light sand colour set to LocalCalendarColors for this preview's content.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    }
}

// Preview — one account already connected.

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ConnectAccountsBlock_Connected_Preview() {
    // Uses the same light sand colour set as the empty-state preview.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    }
}

// Two fixed tags for the previews.

internal fun previewTags(): List<EventTag> = listOf(
    EventTag.fixed("work", "Work", Colour.fromHex("#B45309")!!),
    EventTag.fixed("personal", "Personal", Colour.fromHex("#1D4ED8")!!),
)
