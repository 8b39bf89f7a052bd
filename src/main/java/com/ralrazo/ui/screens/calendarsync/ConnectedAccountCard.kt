/*
 * Draws a settings card for one connected calendar account, built only from the account, its
 * calendar list and the callbacks passed in. The card keeps no state of its own beyond remembered
 * lambdas and interaction sources. Every choice goes back through a callback, so the caller must
 * supply an updated account before the card changes. Two sections animate in and out: the Both
 * Ways options follow account.direction, and the permission notice follows needsWriteConsent.
 * calendarSummary and the untagged count turn the calendar list into short status text, and two
 * previews render the card with sample data.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alert_circle
import obnotor.composeapp.generated.resources.calendar
import obnotor.composeapp.generated.resources.list_checks
import obnotor.composeapp.generated.resources.x

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.SegmentedPill

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Card for one connected calendar account: the account itself, its sync direction, where untagged
 * Calendite events go, a summary of its calendars and tags, and the last sync state.
 */
@Composable
fun ConnectedAccountCard(
    account: CalendarAccount,
    calendars: List<RemoteCalendar>,
    onDirectionChange: (SyncDirection) -> Unit,
    onAddNewEventsChange: (Boolean) -> Unit = {},
    onOpenCalendars: () -> Unit,
    onOpenWriteTarget: () -> Unit,
    onGrantWriteScope: () -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier,
    lastSyncedLabel: String = "Not synced yet",
    onSyncNow: (() -> Unit)? = null,
    syncing: Boolean = false,
) {
    // Colours and the body font come from composition locals, so an ancestor has to provide them;
    // the previews below do this for LocalCalendarColors.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    // The card gets a danger border while the account lacks write permission.
    SyncCard(
        modifier,
        if (account.needsWriteConsent) colors.danger else null,
    ) {
        // The header row holds the provider mark, the name and email column, and the disconnect
        // icon. The end padding is 10dp instead of 16dp because the icon adds 6dp of padding
        // around its 18dp glyph.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 10.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProviderMark(account.provider)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets this column take whatever width is left, which keeps the disconnect
            // icon pinned to the end however long the text is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = account.provider.label,
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                // A long email address is cut to one ellipsized line so it cannot push the icon
                // out of the row or wrap the header.
                Text(
                    text = account.emailAddress,
                    color = colors.muted,
                    fontSize = 12.5.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The modifier order matters here: clip comes before clickable, so the press feedback
            // stays inside the rounded 8dp shape. Padding comes after clickable, so the tap area
            // is 18 + 6 + 6 = 30dp and not just the glyph.
            Image(
                painterResource(Res.drawable.x),
                contentDescription = "Disconnect ${account.provider.label}",
                colorFilter = ColorFilter.tint(colors.muted),
                modifier = Modifier
                    .helpTopic("sync.disconnect")
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onDisconnect)
                    .padding(6.dp)
                    .size(18.dp),
            )
        }

        Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            SyncSectionLabel("Sync direction")
            // Any direction other than BothWays is shown as One Way (index 0).
            val bothWays = account.direction == SyncDirection.BothWays
            // remember is keyed on onDirectionChange, so the index-to-direction lambda is rebuilt
            // only when the callback itself changes. Index 1 maps to BothWays and every other
            // index maps to OneWay, so the order of options and subLabels must stay in step with
            // this mapping. The pill reads selectedIndex from account.direction, so it only moves
            // once the caller passes back an account with the new direction.
            SegmentedPill(
                options = listOf("One Way", "Both Ways"),
                selectedIndex = if (bothWays) 1 else 0,
                onSelectionChange = remember(onDirectionChange) {
                    { index: Int -> onDirectionChange(if (index == 1) SyncDirection.BothWays else SyncDirection.OneWay) }
                },
                subLabels = listOf(
                    "Events created in Calendite stay in Calendite",
                    "Events created in Calendite sync to ${account.provider.label}",
                ),
                modifier = Modifier.fillMaxWidth().helpTopic("sync.direction"),
            )

            // This hint sits outside the animated section, so it shows in both directions.
            SyncHint("Either way, events already in ${account.provider.label} come into Calendite.")

            // The write target only matters for Both Ways; a tagged event still goes to its tag's calendar.
            AnimatedVisibility(
                visible = bothWays,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                Column(modifier = Modifier.padding(top = 16.dp)) {
                    // The checked state comes straight from the account, and the default
                    // onAddNewEventsChange does nothing. Without a handler, the box cannot change.
                    AddNewEventsCheck(
                        checked = account.addNewEventsByDefault,
                        onChange = onAddNewEventsChange,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )
                    SyncSectionLabel("Untagged Calendite events go to")
                    // The target is the first calendar whose id matches writeCalendarId. If
                    // nothing matches, including when the id is null, the field shows "Choose a
                    // calendar". In the Both Ways preview, "personal" resolves to "Personal".
                    val target = calendars.firstOrNull { it.calendarId == account.writeCalendarId }
                    SyncValueField(
                        icon = Res.drawable.calendar,
                        value = target?.displayName ?: "Choose a calendar",
                        onClick = onOpenWriteTarget,
                        modifier = Modifier.helpTopic("sync.write-target"),
                    )
                    SyncHint("An event with a tag goes to that tag's calendar instead. Nothing here changes what comes the other way.")
                }
            }

            // Shown while the account still needs permission to write events.
            AnimatedVisibility(
                visible = account.needsWriteConsent,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // This notice does not depend on bothWays. It shows for either direction whenever
                // the account needs write consent.
                WriteConsentNotice(
                    onGrantWriteScope = onGrantWriteScope,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }

            Spacer(Modifier.height(16.dp))
            SyncSectionLabel("Calendars and tags")
            // The field's text is rebuilt from calendars on each composition, so it tracks changes
            // in enabled and tagged state.
            SyncValueField(
                icon = Res.drawable.list_checks,
                value = calendarSummary(calendars),
                onClick = onOpenCalendars,
                modifier = Modifier.helpTopic("sync.calendars-tags"),
            )
            // Only enabled calendars without a tag are counted, so a disabled untagged calendar
            // gives no warning. For example, three enabled calendars with one tagged gives 2 and
            // shows "2 calendars have no tag."; exactly 1 uses the singular wording.
            val unmapped = calendars.count { it.enabled && it.tagName == null }
            if (unmapped > 0) {
                SyncHint(
                    text = if (unmapped == 1) "1 calendar has no tag." else "$unmapped calendars have no tag.",
                    colour = colors.accent,
                )
            }

            Spacer(Modifier.height(14.dp))
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While syncing is true, lastSyncedLabel is ignored and the progress text is shown
                // in its place.
                Text(
                    text = if (syncing) "Reading your calendars…" else lastSyncedLabel,
                    modifier = Modifier.weight(1f),
                    color = colors.faint,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
                // Hidden while syncing or when no sync action is supplied.
                if (onSyncNow != null && !syncing) {
                    // The interaction source is remembered only while this branch is composed.
                    // Passing null as the indication gives the text link no press ripple.
                    val interaction = remember { MutableInteractionSource() }
                    Text(
                        text = "Sync Now",
                        modifier = Modifier
                            .helpTopic("sync.now")
                            .clickable(interaction, null, onClick = onSyncNow),
                        color = colors.accent,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                    )
                }
            }
        }
    }
}

/**
 * One-line summary of how many calendars are coming in and how many of those carry a tag.
 */
private fun calendarSummary(calendars: List<RemoteCalendar>): String {
    // An empty list returns early, so the counts below are never shown as "0 of 0". Tagged counts
    // only enabled calendars, which keeps tagged ≤ enabled ≤ size. For example, 5 calendars with 4
    // enabled and 2 of those tagged gives "4 of 5 coming in · 2 tagged".
    if (calendars.isEmpty()) return "No calendars found"
    val enabled = calendars.count { it.enabled }
    val tagged = calendars.count { it.enabled && it.tagName != null }
    return "$enabled of ${calendars.size} coming in · $tagged tagged"
}

/**
 * Shows a danger-coloured box with an alert icon, a message and a "Sign In Again" link that calls
 * onGrantWriteScope. clip comes before background so the 10% danger tint follows the rounded
 * corners, and the border uses the same 10dp shape so the two line up.
 */
@Composable
private fun WriteConsentNotice(onGrantWriteScope: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.danger.copy(alpha = 0.1f))
            .border(1.dp, colors.danger, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // size comes before padding, so the 1dp top padding sits inside the 16dp box. This nudges
        // the glyph down against the top-aligned text instead of growing the icon.
        Image(
            painterResource(Res.drawable.alert_circle),
            contentDescription = null,
            colorFilter = ColorFilter.tint(colors.danger),
            modifier = Modifier.size(16.dp).padding(top = 1.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = "Both Ways needs permission to add events.",
                color = colors.danger,
                fontSize = 12.5.sp,
                fontFamily = inter,
                lineHeight = 18.sp,
            )
            // Like the Sync Now link, this text reacts to taps without a ripple, because its
            // indication is null.
            val interaction = remember { MutableInteractionSource() }
            Text(
                text = "Sign In Again",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .helpTopic("sync.sign-in-again")
                    .clickable(interaction, null, onClick = onGrantWriteScope),
                color = colors.danger,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
    }
}

/**
 * The list is internal, not private, so other code in the module can reuse it. It mixes calendars
 * given a tag, calendars with no tagName argument, and one without the enabled flag, so that both
 * the summary and the untagged hint have something to show.
 */
internal fun previewCalendars() = listOf(
    RemoteCalendar("a1", "personal", "Personal", "#039BE5", true, enabled = true, tagName = "Personal"),
    RemoteCalendar("a1", "work", "Work", "#8E24AA", enabled = true, tagName = "Work"),
    RemoteCalendar("a1", "family", "Family", "#33B679", enabled = true),
    RemoteCalendar("a1", "holidays", "UK Holidays", "#616161", false, false, enabled = true),
    RemoteCalendar("a1", "birthdays", "Birthdays", "#F6BF26", false, false),
)

/**
 * Both previews wrap the card in LightSandColors, because the card and its helpers read
 * LocalCalendarColors.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun ConnectedAccountCard_OneWay_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ConnectedAccountCard(
            account = CalendarAccount("a1", CalendarProvider.Google, "someone@example.com", direction = SyncDirection.OneWay),
            calendars = previewCalendars(),
            onDirectionChange = {},
            onOpenCalendars = {},
            onOpenWriteTarget = {},
            onGrantWriteScope = {},
            onDisconnect = {},
        )
    }
}

/**
 * Sets direction to BothWays with writeCalendarId "personal". This makes the animated Both Ways
 * section visible, and its write target resolves to the "Personal" sample calendar.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun ConnectedAccountCard_NeedsWriteConsent_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ConnectedAccountCard(
            account = CalendarAccount(
                "a1", CalendarProvider.Google, "someone@example.com", direction = SyncDirection.BothWays,
                writeCalendarId = "personal",
            ),
            calendars = previewCalendars(),
            onDirectionChange = {},
            onOpenCalendars = {},
            onOpenWriteTarget = {},
            onGrantWriteScope = {},
            onDisconnect = {},
        )
    }
}
