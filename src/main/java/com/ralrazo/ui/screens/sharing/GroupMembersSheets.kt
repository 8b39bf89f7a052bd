/*
 * Builds the sharing sheets for renaming a person and for leaving a group, the screen shown after
 * leaving, and a reusable single-line name field. Plain helper functions decide whether a list
 * counts as a group, filter people by a search query and choose the line shown under a member.
 * RenamePersonSheet keeps the typed text in local state and runs every edit through
 * sanitisePartnerName. It calls onRename only from the keyboard's Done action or the Continue
 * button, and both skip blank text. All visuals read colours and fonts from composition locals,
 * which the previews supply with light and dark palettes.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.DarkSandColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.sheets.AppBottomSheet

import org.jetbrains.compose.ui.tooling.preview.Preview

const val SEARCH_FROM_PEOPLE = 8

/**
 * A list counts as a group only with two or more people, so an empty list or a single person
 * returns false.
 */
fun isGroup(people: List<SharedWithPerson>): Boolean = people.size >= 2

/**
 * Matching ignores case and checks the display name, then the person's own name when there is one.
 * For example, the query " ann " trims to "ann" and matches "Joanna".
 */
fun matchingSearch(people: List<SharedWithPerson>, query: String): List<SharedWithPerson> {
    val q = query.trim()
    // A blank or whitespace-only query returns the original list unchanged rather than an empty
    // result.
    if (q.isEmpty()) return people
    return people.filter {
        // Comparing the safe call with true makes a null ownName count as no match instead of a
        // null result.
        it.name.contains(q, true) ||
            it.ownName?.contains(q, true) == true
    }
}

/** The line under a member: their own name when it differs, otherwise the sync status. */
fun memberLine(person: SharedWithPerson, inGroup: Boolean): String = when {
    // Branch order matters: a paused person always shows the sync status, even when their own name
    // differs from the display name.
    person.isPaused -> person.syncStatus
    // For example, name "Mum" with ownName "Anne" gives "Calls themself Anne".
    person.ownName != null && person.ownName != person.name -> "Calls themself ${person.ownName}"
    // This applies only inside a group and only when neither the person nor you has given them a
    // name.
    inGroup && person.ownName == null && person.localName == null -> "Hasn't chosen a name yet"
    else -> person.syncStatus
}

/** "First last" → "First". */
fun firstNameOf(name: String): String = name.trim().substringBefore(' ').ifEmpty { name }

/**
 * Who you call them. The person's own name is a fact; yours is what you know them by.
 */
@Composable
fun RenamePersonSheet(
    person: SharedWithPerson,
    onRename: (String) -> Unit,
    onUseTheirName: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Keying remember on person.id resets the field when the sheet switches to another person. The
    // starting text prefers your name for them, then their own name, then an empty string.
    var typed by remember(person.id) { mutableStateOf(person.localName ?: person.ownName ?: "") }
    // With no own name, a display name of "Sam Lee" is addressed as "Sam".
    val addressed = firstNameOf(person.ownName ?: person.name)

    AppBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(20.dp))
            SheetTitle("What Do You Call ${addressed}?")

            Spacer(Modifier.height(10.dp))
            Text(
                text = renameLead(person, addressed),
                modifier = Modifier.fillMaxWidth(),
                color = colors.muted,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
                fontFamily = LocalBodyFontFamily.current,
            )

            Spacer(Modifier.height(16.dp))
            NameBox(
                value = typed,
                onValueChange = { typed = sanitisePartnerName(it) },
                onDone = { onRename(typed) },
            )

            // Offered only while you have a name of your own for them.
            val own = person.ownName
            if (own != null && person.localName != null) {
                Spacer(Modifier.height(12.dp))
                // The label shows their chosen name, and tapping it calls onUseTheirName rather
                // than onRename with that text.
                SharingSecondaryButton("Use $own", onUseTheirName)
            }

            Spacer(Modifier.height(9.dp))
            // Continue stays disabled while the text is blank. NameBox's Done action runs the same
            // blank check, so neither path sends blank text to onRename.
            SharingPrimaryButton("Continue", { onRename(typed) }, enabled = typed.isNotBlank())
            Spacer(Modifier.height(20.dp))
        }
    }
}

private fun renameLead(person: SharedWithPerson, addressed: String): String {
    // When the person has no own name, the lead names them by display name only. With ownName
    // "Anne", it reads "Anne chose Anne. Your name for Anne shows only on your phone."
    val own = person.ownName ?: return "Your name for ${person.name} shows only on your phone."
    return "$addressed chose $own. Your name for $addressed shows only on your phone."
}

@Composable
fun LeaveGroupSheet(others: Int, inviterName: String?, onLeave: () -> Unit, onStay: () -> Unit) {
    // Dismissing the sheet calls onStay, so swiping it away never leaves the group.
    AppBottomSheet(onDismiss = onStay) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(20.dp))
            SheetTitle("Leave The Group?")
            Spacer(Modifier.height(16.dp))
            // `others` is inserted as given, so a caller passing 1 still gets the plural
            // "people's".
            OutcomeLine(
                "You stop seeing the other $others people's events, and they stop seeing yours, from now on.",
                no = true,
            )
            Spacer(Modifier.height(9.dp))
            // When inviterName is null, the sentence falls back to "Anyone in the group".
            OutcomeLine(
                "They keep the events already on their phones. Nothing can take those back. ${inviterName ?: "Anyone in the group"} can add you again later.",
                no = false,
            )

            Spacer(Modifier.height(22.dp))
            SharingPrimaryButton("Stay In The Group", onStay)
            Spacer(Modifier.height(10.dp))
            // Only the leave action is drawn in the danger colour, and the primary button is the
            // stay choice.
            SharingSecondaryButton("Leave The Group", onLeave, labelColour = LocalCalendarColors.current.danger)
            Spacer(Modifier.height(20.dp))
        }
    }
}

// ─── Left the group ──────────────────────────────────────────────────────────

@Composable
fun LeftGroupScreen(onShare: () -> Unit) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.people-shared")
        ScreenHeadingWithHelp(
            modifier = Modifier.padding(bottom = 26.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Text("People Shared")
        }
        Spacer(Modifier.height(12.dp))
        SharingLead("You left the group. Their events are gone from your calendar; yours stay here.")

        Spacer(Modifier.height(22.dp))
        InviteButton("Share Your Calendar", onShare)
        // This weighted spacer takes up the leftover height and pushes the encryption footnote to
        // the bottom of the screen.
        Spacer(Modifier.weight(1f))
        EncryptionFootnote()
    }
}

// ─── Small parts ─────────────────────────────────────────────────────────────

@Composable
private fun SheetTitle(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = colors.text,
        fontSize = 21.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalHeaderFontFamily.current,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun NameBox(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    compact: Boolean = false,
    warn: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
) {
    val colors = LocalCalendarColors.current
    // Focus is tracked locally through onFocusChanged and only affects the border colour.
    var focused by remember { mutableStateOf(false) }
    // Border priority: warn overrides everything. A compact field shows the neutral border only
    // while unfocused, and a full-size field uses the accent colour even without focus.
    val border = when {
        warn -> colors.danger
        compact && !focused -> colors.border
        else -> colors.accent
    }
    // Compact mode shrinks the text and placeholder together and fixes the box at 38dp tall with
    // horizontal-only padding.
    val fontSize = if (compact) 14.sp else 16.sp
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
        textStyle = TextStyle(
            color = colors.text,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = imeAction,
        ),
        keyboardActions = remember(value, onDone) {
            // Keying on value and onDone rebuilds the action so it checks the current text.
            // Pressing Done with blank text does nothing.
            KeyboardActions(onDone = { if (value.isNotBlank()) onDone() })
        },
        singleLine = true,
        cursorBrush = SolidColor(if (compact) colors.accent else colors.text),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .let { if (compact) it.height(38.dp) else it }
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface)
                    .border(1.5.dp, border, RoundedCornerShape(12.dp))
                    .padding(
                        if (compact) PaddingValues(horizontal = 12.dp) else PaddingValues(15.dp)
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only when the field is empty and a placeholder was given.
                // inner() is drawn after it, so the cursor sits on top.
                if (value.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        color = colors.faint,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Medium,
                        fontFamily = LocalBodyFontFamily.current,
                        maxLines = 1,
                    )
                }
                inner()
            }
        },
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun LeftGroup_Preview() {
    // The preview supplies the light palette directly, since every colour in the screen comes from
    // LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        LeftGroupScreen(onShare = {})
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun LeftGroup_Dark_Preview() {
    // The same screen is rendered with the dark palette against a dark background to check
    // contrast.
    CompositionLocalProvider(LocalCalendarColors provides DarkSandColors) {
        LeftGroupScreen(onShare = {})
    }
}
