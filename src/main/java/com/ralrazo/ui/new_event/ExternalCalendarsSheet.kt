/*
 * Shows a sheet with one card per linked calendar account and collects a map from account id to
 * the chosen calendar id, where null means the event is not sent to that account.
 * ExternalCalendarsSheetHost wraps the sheet in AppBottomSheet. ExternalCalendarsSheet keeps the
 * map as remembered state and passes each card its current entry. Each AccountCard reports edits
 * through onChange, and the sheet stores them by replacing that account's entry. The finished map
 * reaches the caller only when Continue is pressed; AccountCard turns its checkbox row into a null
 * or non-null id and lets the user switch the target calendar in an expandable list.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.help.helpTopic
import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AccentSheetHeader
import com.ralrazo.ui.components.TickBox
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.screens.calendarsync.ProviderMark
import com.ralrazo.ui.screens.calendarsync.WriteTargetRow
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.sheets.AppBottomSheet

/** The sheet as the organiser sees it: one card per [ExternalCalendarChoice]. The
 *  checkbox toggles inclusion; tapping the calendar row expands a picker. When the
 *  toggle is off the write calendar isn't shown at all.
 */
@Composable
fun ExternalCalendarsSheetHost(
    choices: List<ExternalCalendarChoice>,
    initial: Map<String, String?>,
    hasOneWayAccounts: Boolean,
    onDismiss: () -> Unit,
    onDone: (Map<String, String?>) -> Unit,
) =
    AppBottomSheet(onDismiss, "External Calendars", "screen.external") {
        // onDone is passed straight to the inner sheet, so only the Continue button delivers a
        // result; onDismiss goes to AppBottomSheet alone.
        ExternalCalendarsSheet(choices, initial, hasOneWayAccounts, onDone)
    }

@Composable
fun ExternalCalendarsSheet(
    choices: List<ExternalCalendarChoice>,
    initial: Map<String, String?>,
    hasOneWayAccounts: Boolean,
    onDone: (Map<String, String?>) -> Unit,
) {
    val c = localCalendarColors.current
    // remember has no key, so initial is read only on the first composition and later changes to
    // it are ignored. Each edit builds a new map, and that change to the state triggers
    // recomposition.
    var chosen by remember { mutableStateOf(initial) }

    androidx.compose.foundation.layout.Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(sheetHeightFraction(0.75f))
                .background(c.bg)
                .padding(horizontal = 20.dp)
                .padding(top = if (inSubPanel()) 0.dp else 12.dp),
    ) {
        // The header and the 12.dp top padding are both dropped when inSubPanel() is true.
        if (!inSubPanel()) {
            Box(Modifier.helpTopic("screen.external")) {
                AccentSheetHeader("External ", "Calendars", "Choose which of your other calendars this event goes on.")
            }
        }
        // weight(1f) gives the scrolling card list whatever height is left, which keeps the
        // Continue button below it on screen.
        androidx.compose.foundation.layout.Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            // An account whose id is missing from chosen reads as null, which is the same as
            // unticked. For example, with initial {google to "family", outlook to null}, the
            // Google card starts ticked and the Outlook card starts unticked.
            choices.forEach { choice ->
                AccountCard(
                    choice = choice,
                    calendarId = chosen[choice.account.id],
                    onChange = { id ->
                        chosen = chosen + (choice.account.id to id)
                    },
                )
            }
            if (hasOneWayAccounts) {
                Text(
                    "One Way accounts aren't listed. Nothing made in Calendite goes to them.",
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    color = c.muted,
                    fontSize = 11.5.sp,
                    fontFamily = localBodyFontFamily.current,
                    textAlign =
                        androidx.compose.ui.text.style.TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
        }
        androidx.compose.foundation.layout.Column(Modifier.padding(bottom = 18.dp)) {
            PrimaryButton(
                "Continue",
                c,
                localBodyFontFamily.current,
                onClick = { onDone(chosen) },
            )
        }
    }
}

@Composable
private fun AccountCard(
    choice: ExternalCalendarChoice,
    calendarId: String?,
    onChange: (String?) -> Unit,
) {
    val c = localCalendarColors.current
    val f = localBodyFontFamily.current
    val account = choice.account
    // The card keeps no tick state of its own; it counts as ticked exactly when the parent holds a
    // non-null calendar id for it.
    val on = calendarId != null
    // pickerOpen is remembered outside the if (on) block, so a picker left open is open again when
    // the account is re-ticked.
    var pickerOpen by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(13.dp)

    androidx.compose.foundation.layout.Column(
        Modifier.fillMaxWidth().clip(shape).background(c.surface).border(
            1.dp,
            c.border,
            shape,
        ),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Checkbox) {
                    // Ticking chooses the account's writeCalendarId, or the first listed calendar
                    // if that is null. If both are absent the id stays null and the card stays
                    // off. For example, the preview Outlook account has writeCalendarId "cal", so
                    // ticking it sends "cal".
                    onChange(if (on) null else account.writeCalendarId ?: choice.calendars.firstOrNull()?.calendarId)
                }.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProviderMark(account.provider, Modifier.size(34.dp))
            Spacer(Modifier.width(11.dp))
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                Text(
                    account.provider.label,
                    color = c.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = f,
                )
                Text(
                    account.emailAddress,
                    color = c.muted,
                    fontSize = 11.5.sp,
                    fontFamily = f,
                )
            }
            // The TickBox only mirrors the on state; the click is handled by the whole row above.
            TickBox(on, "Goes to ${account.provider.label}")
        }
        if (on) {
            androidx.compose.foundation.layout.Column(
                Modifier.fillMaxWidth().background(c.surface2.copy(alpha = 0.45f)),
            ) {
                // A start padding of 57.dp is the card's 12.dp padding plus the 34.dp provider
                // mark plus the 11.dp spacer, which lines this row up with the account text.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { pickerOpen = !pickerOpen }
                        .padding(start = 57.dp, end = 12.dp, top = 12.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Calendar",
                        Modifier.weight(1f),
                        color = c.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = f,
                    )
                    // "Choose" is shown when the current id matches no listed calendar, for
                    // example when a writeCalendarId is not among choice.calendars.
                    val name =
                        choice.calendars.firstOrNull { it.calendarId == calendarId }?.displayName
                            ?: "Choose"
                    Text(
                        name,
                        color = c.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = f,
                    )
                    Icon(
                        if (pickerOpen) {
                            Icons.Filled.KeyboardArrowDown
                        } else {
                            Icons.Filled.KeyboardArrowRight
                        },
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = c.faint,
                    )
                }
                // Choosing a calendar reports the new id and closes the picker. The selected row
                // is the one whose id equals the parent's current value.
                if (pickerOpen) {
                    choice.calendars.forEach { cal ->
                        HorizontalDivider(thickness = 1.dp, color = c.divider)
                        WriteTargetRow(
                            cal.displayName,
                            selected = cal.calendarId == calendarId,
                            onClick = {
                                onChange(cal.calendarId)
                                pickerOpen = false
                            },
                        )
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ExternalCalendarsSheet_Preview() {
    // The Google account's write id "family" matches its first calendar and its initial entry, so
    // that card opens ticked on "Family".
    val google = previewAccount(CalendarProvider.Google, "jordan@mail.example", writeId = "family")
    val outlook =
        previewAccount(CalendarProvider.Microsoft, "jordan@office.example", writeId = "cal")
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        ExternalCalendarsSheet(
            choices =
                listOf(
                    ExternalCalendarChoice(
                        google,
                        listOf(
                            RemoteCalendar(google.id, "family", "Family"),
                            RemoteCalendar(google.id, "work", "Work"),
                        ),
                    ),
                    ExternalCalendarChoice(
                        outlook,
                        listOf(RemoteCalendar(outlook.id, "cal", "Calendar")),
                    ),
                ),
            initial = mapOf(google.id to "family", outlook.id to null),
            hasOneWayAccounts = true,
            onDone = {},
        )
    }
}

/**
 * The id is provider.name and the email joined by a colon, which gives the two preview accounts
 * distinct map keys. Every preview account is fixed to BothWays direction and ReadWrite scope.
 */
private fun previewAccount(
    provider: CalendarProvider,
    email: String,
    writeId: String?,
) = CalendarAccount(
    id = "${provider.name}:$email",
    provider = provider,
    emailAddress = email,
    direction = com.ralrazo.calendarsync.SyncDirection.BothWays,
    grantedScope = com.ralrazo.calendarsync.SyncScope.ReadWrite,
    writeCalendarId = writeId,
)
