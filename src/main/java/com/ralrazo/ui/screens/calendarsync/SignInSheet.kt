/*
 * Builds the bottom sheet shown before signing in to a calendar provider, where the user picks a
 * sync direction and, for two-way sync, whether new events are added. SignInSheet keeps both
 * choices as remembered state, feeds them to SegmentedPill and AddNewEventsCheck, and hands them
 * to onSignIn when the primary button is tapped. ScopeLine turns the current direction into a
 * short statement of the access that will be requested. SheetHeading draws an uppercased eyebrow
 * over a title, centred or start-aligned, and a preview renders the sheet with LightSandColors and
 * callbacks that do nothing.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.sheets.AppBottomSheet

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * When configured is false, no control calls onSignIn, so the only way out is Cancel or dismissing
 * the sheet, both of which call onDismiss.
 */
@Composable
fun SignInSheet(
    provider: CalendarProvider,
    onSignIn: (direction: SyncDirection, addNewEvents: Boolean) -> Unit,
    onDismiss: () -> Unit,
    configured: Boolean = true,
) {
    // Both values are remembered without keys, so they survive recomposition but reset to one way
    // and true each time the sheet enters composition; a change of provider alone does not reset
    // them.
    var direction by remember { mutableStateOf(SyncDirection.OneWay) }
    var addNewEvents by remember { mutableStateOf(true) }
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    AppBottomSheet(
        onDismiss = onDismiss,
        helpTopic = "sync.connect",
    ) {
        SyncSheetBody {
            SheetHeading(eyebrow = "CONNECT", title = "Sign In to ${provider.label}", centred = true)
            Text(
                text =
                    "Choose how events should travel before you sign in. It decides what Calendite asks ${provider.label} for.",
                color = colors.muted,
                fontSize = 13.5.sp,
                fontFamily = inter,
                lineHeight = 21.sp,
                modifier = Modifier.padding(bottom = 18.dp),
            )
            SyncSectionLabel("Sync direction")
            SegmentedPill(
                options = listOf("One Way", "Both Ways"),
                selectedIndex = if (direction == SyncDirection.BothWays) 1 else 0,
                onSelectionChange = { i -> direction = if (i == 1) SyncDirection.BothWays else SyncDirection.OneWay },
                modifier = Modifier.fillMaxWidth().helpTopic("sync.direction"),
                subLabels = listOf(
                    "Events created in Calendite stay in Calendite",
                    "Events created in Calendite sync to ${provider.label}",
                ),
            )
            SyncHint("Either way, events already in ${provider.label} come into Calendite.")
            // Adding new events only applies when sync runs both ways.
            if (direction == SyncDirection.BothWays) {
                // Hiding the checkbox does not clear addNewEvents, so after ticking it off under
                // both ways and switching back to one way, onSignIn still receives false.
                AddNewEventsCheck(
                    addNewEvents,
                    { addNewEvents = it },
                    Modifier.padding(top = 12.dp),
                )
            }
            Spacer(Modifier.height(14.dp))
            ScopeLine(direction)
            if (configured) {
                // The click lambda reads direction and addNewEvents at the moment of the tap, so
                // it always sends the latest choices.
                PrimaryButton(
                    label = "Continue In Browser",
                    colors = colors,
                    inter = inter,
                    onClick = { onSignIn(direction, addNewEvents) },
                )
            } else {
                // No sign-in is set up for this provider in this build: say so instead of
                // offering a button.
                Text(
                    text = "This build can't sign in to ${provider.label} yet: it has no ${provider.label} sign-in set up.",
                    color = colors.danger,
                    fontSize = 13.sp,
                    fontFamily = inter,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            }
            // Cancel is drawn in both branches above, so the sheet can always be closed even when
            // no sign-in is available.
            SecondaryButton(
                text = "Cancel",
                colors = colors,
                inter = inter,
                onClick = onDismiss,
            )
        }
    }
}

/**
 * What the chosen direction means for consent, spelled out before sign-in.
 */
@Composable
private fun ScopeLine(direction: SyncDirection) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Both the badge and the sentence switch on this one flag, so they always describe the same
    // direction.
    val bothWays = direction == SyncDirection.BothWays
    Row(modifier = Modifier.fillMaxWidth()) {
        // The requested access, said plainly.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(colors.accentBg)
                .padding(horizontal = 7.dp, vertical = 3.dp),
        ) {
            Text(
                text = if (bothWays) "Read + Write" else "Read Only",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (bothWays) {
                "Calendite will ask to see and add events. You can change this later."
            } else {
                "Calendite will ask to see your calendars, nothing more."
            },
            color = colors.muted,
            fontSize = 12.5.sp,
            fontFamily = inter,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The centred flag drives four things together: the column width, the column alignment, the text
 * alignment and extra side padding on the title.
 */
@Composable
fun SheetHeading(
    eyebrow: String,
    title: String,
    centred: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val align = if (centred) TextAlign.Center else TextAlign.Start
    // Centre everything when the title is centred; otherwise start-align.
    val cross = if (centred) Alignment.CenterHorizontally else Alignment.Start
    // Horizontal centring only shows when the column is wider than its content, so the centred
    // form fills the width; the start-aligned form wraps its content instead.
    Column(
        modifier = if (centred) Modifier.fillMaxWidth() else Modifier,
        horizontalAlignment = cross,
    ) {
        // The eyebrow is uppercased here, so "connect" and "CONNECT" render the same.
        Text(
            text = eyebrow.uppercase(),
            color = colors.muted,
            fontFamily = LocalBodyFontFamily.current,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp, textAlign = align,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Centred titles get some horizontal breathing room.
        Text(
            text = title,
            color = colors.text,
            fontFamily = LocalHeaderFontFamily.current,
            fontSize = 26.sp,
            textAlign = align,
            modifier = Modifier
                .padding(bottom = 6.dp)
                .then(
                    if (centred) {
                        // 32 dp on each side narrows the title's line width by 64 dp, so long
                        // centred titles wrap earlier than start-aligned ones.
                        Modifier.padding(horizontal = 32.dp)
                    } else {
                        Modifier
                    }
                ),
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun SignInSheet_Preview() {
    // The sheet reads its colours from LocalCalendarColors, so the preview supplies
    // LightSandColors; configured keeps its default of true, so the preview shows the primary
    // button.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        SignInSheet(CalendarProvider.Google, { _, _ -> }, {})
    }
}
