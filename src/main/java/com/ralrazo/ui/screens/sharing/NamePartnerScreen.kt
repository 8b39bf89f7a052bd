/*
 * Collects the name a user gives to another person in a sharing flow, as one of two screens chosen
 * by whether a group is being joined. The caller owns the text: every keystroke goes through
 * sanitisePartnerName and back out through onNameChange, and the screen shows whatever name it is
 * handed next. Both branches share NameField and the Suggestions chip row. They differ in wording,
 * in where the chips come from, and in the Done button: the partner branch enables it only for a
 * non-blank name, while the joining branch always enables it. The heading and lead text sit above
 * a centred field area that takes the remaining height, with Done pinned at the bottom.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Preset name chips offered under the field. */
val defaultNameSuggestions = listOf("Partner", "Mum", "Dad")

/** Names the partner, or, when [joining] is set, the person who invited you.
 *  Stateless: caller owns [name].
 *
 *  Joining branch: when the inviter's own name is known, its first name is
 *  offered as a chip — a chip tap fills the field and the user can change it.
 *  Done is always enabled there.
 */
@Composable
fun NamePartnerScreen(
    name: String,
    onNameChange: (String) -> Unit,
    onDone: () -> Unit,
    suggestions: List<String> = defaultNameSuggestions,
    joining: PairingFlowState.JoiningGroup? = null,
) {
    // A non-null joining state alone picks the invite wording, and in that branch the suggestions
    // argument is ignored because the chips come from the inviter's name instead.
    if (joining != null) {
        WhoInvitedYouContent(name, onNameChange, onDone, joining)
    } else {
        NamePartnerScreenContent(name, onNameChange, onDone, suggestions)
    }
}

/** Names the person who invited you. "Done" stays enabled: this step never
 *  blocks.
 */
@Composable
internal fun WhoInvitedYouContent(
    name: String,
    onNameChange: (String) -> Unit,
    onDone: () -> Unit,
    joining: PairingFlowState.JoiningGroup,
) {
    val colors = LocalCalendarColors.current
    val inviterName = joining.inviterOwnName
    // Stays null when the inviter's own name is null, and that null switches both the lead
    // sentence and the hint below the field to their generic wording.
    val inviterFirst = inviterName?.let { firstNameOf(it) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.name-partner")
        ScreenHeadingWithHelp(modifier = Modifier.padding(bottom = 26.dp), contentAlignment = Alignment.TopCenter) {
            Text(
                text = "Who invited you?",
                color = colors.text,
                fontFamily = LocalBodyFontFamily.current,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        SharingLead(
            buildString {
                // With inviterFirst "Robin" and people 2, this reads "Robin added you to a group
                // of 2. Everyone else shows by the name they chose."
                if (inviterFirst != null) {
                    append("$inviterFirst added you to a group of ${joining.people}.")
                } else {
                    append("You joined a group of ${joining.people}.")
                }
                append(" Everyone else shows by the name they chose.")
            }
        )
        // weight(1f) makes this inner column take all height left between the heading and the Done
        // button, so the field sits vertically centred in that gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            NameField(
                name = name,
                onNameChange = onNameChange,
                onDone = onDone,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = if (inviterFirst != null) {
                    "The name $inviterFirst chose. Change it if you call $inviterFirst something else; only you see your version."
                } else {
                    "Only you see the name you type here."
                },
                color = colors.muted,
                fontSize = 11.5.sp,
                fontFamily = LocalBodyFontFamily.current,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            // inviterSuggestions("Robin Lee") gives ["Robin", "Mum", "Dad"] when firstNameOf
            // returns "Robin". When firstNameOf returns the whole name unchanged, or the name is
            // null, only ["Mum", "Dad"] remain. Chip taps go straight to onNameChange without
            // passing through sanitisePartnerName.
            Suggestions(inviterSuggestions(inviterName)) { onNameChange(it) }
        }
        // No enabled argument is passed, so Done can be pressed even with an empty field.
        SharingPrimaryButton(label = "Done", onClick = onDone)
    }
}

/** Soft chips for the inviter's own name: their first name (when it differs
 *  from the full name), then the usual presets. Chip taps fill the field; the
 *  user can keep typing. */
internal fun inviterSuggestions(ownName: String?): List<String> =
    listOfNotNull(ownName?.let { firstNameOf(it) }?.takeIf { it != ownName })
        .plus(listOf("Mum", "Dad"))
        .take(3)

/**
 * Partner-naming branch. Its chips come from the caller's suggestions list, and finishing needs at
 * least one non-whitespace character.
 */
@Composable
internal fun NamePartnerScreenContent(
    name: String,
    onNameChange: (String) -> Unit,
    onDone: () -> Unit,
    suggestions: List<String> = defaultNameSuggestions,
) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.name-partner")
        ScreenHeadingWithHelp(modifier = Modifier.padding(bottom = 26.dp), contentAlignment = Alignment.TopCenter) {
            Text(
                text = "What's their name?",
                color = colors.text,
                fontFamily = LocalBodyFontFamily.current,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        SharingLead("Their name shows on their events in your calendar. Only you see it.")
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            NameField(name = name, onNameChange = onNameChange, onDone = onDone)
            Spacer(Modifier.height(12.dp))
            // A chip tap replaces the whole field with the chip label, and the user can keep
            // editing it afterwards.
            Suggestions(suggestions) { onNameChange(it) }
            Spacer(Modifier.height(18.dp))
            SharingNote(
                icon = Icons.Filled.Lock,
                text = "This name stays on your phone. It is never sent to them or to us.",
            )
        }
        // isNotBlank rejects both "" and "   ", so names made only of spaces cannot be submitted
        // here. The keyboard Done action in NameField still calls onDone directly, whatever the
        // text is.
        SharingPrimaryButton(label = "Done", onClick = onDone, enabled = name.isNotBlank())
    }
}

/**
 * Single-line text field that takes focus when it first appears. It sanitises each edit before
 * handing it up, and it draws its own rounded, accent-bordered box around the text.
 */
@Composable
internal fun NameField(
    name: String,
    onNameChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholder: String = "Their name",
) {
    val colors = LocalCalendarColors.current
    val focusRequester = remember { FocusRequester() }
    // The Unit key runs this once per entry into composition, so recomposing on each keystroke
    // does not request focus again.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The caller receives the sanitised text, not the raw input. Because the field's value is the
    // caller's name, whatever sanitisePartnerName removes never appears on screen.
    BasicTextField(
        value = name,
        onValueChange = { onNameChange(sanitisePartnerName(it)) },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester),
        textStyle = TextStyle(
            color = colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface)
                    .border(1.5.dp, colors.accent, RoundedCornerShape(12.dp))
                    .padding(horizontal = 15.dp, vertical = 15.dp),
            ) {
                // The check is isEmpty rather than isBlank, so a name of only spaces hides the
                // placeholder even though the partner branch keeps Done disabled for it.
                if (name.isEmpty()) {
                    // Visible blinking caret + dull placeholder.
                    PlaceholderWithCaret(placeholder)
                }
                // Drawn after the placeholder in the same Box, so the real text and caret layer on
                // top of it. Once a character exists, only this remains.
                inner()
            }
        },
    )
}

/** Flashing input caret followed by a faint placeholder name. */
@Composable
private fun PlaceholderWithCaret(placeholder: String) {
    val colors = LocalCalendarColors.current
    val transition = rememberInfiniteTransition(label = "nameCaret")
    // Alpha falls from 1 to 0 over 520 ms and then reverses, so the caret completes one
    // fade-out-and-back cycle every 1040 ms for as long as the placeholder is shown.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 520),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "nameCaretAlpha",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 2 by 20 dp accent bar stands in for the text caret, since the real caret has no text
        // to sit beside while the field is empty.
        Box(
            modifier = Modifier
                .alpha(alpha)
                .size(width = 2.dp, height = 20.dp)
                .background(colors.accent)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = placeholder,
            color = colors.faint,
            fontSize = 16.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Lays out the chips in a single non-wrapping row, 7 dp apart, and forwards the tapped label to
 * onPick.
 */
@Composable
internal fun Suggestions(suggestions: List<String>, onPick: (String) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips appear in list order, so with inviterSuggestions the inviter's first name, when
        // present, comes before the presets.
        suggestions.forEach { suggestion ->
            SuggestionChip(label = suggestion, onPick = onPick)
        }
    }
}

/**
 * The outlined button passes its own label back to onPick, which lets one callback serve every
 * chip.
 */
@Composable
private fun SuggestionChip(label: String, onPick: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = { onPick(label) },
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.surface2,
            contentColor = colors.text,
        ),
        border = BorderStroke(1.dp, colors.border),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * The previews cover the empty and typed partner states in light and dark colours, plus the
 * joining branch with and without the inviter's name.
 */
@Preview
@Composable
private fun NamePartner_Empty_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        NamePartnerScreen(name = "", onNameChange = {}, onDone = {})
    }
}

@Preview
@Composable
private fun NamePartner_Typed_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        NamePartnerScreen(name = "Robin", onNameChange = {}, onDone = {})
    }
}

@Preview
@Composable
private fun WhoInvitedYou_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        NamePartnerScreen(
            name = "",
            onNameChange = {},
            onDone = {},
            joining = PairingFlowState.JoiningGroup(people = 2, inviterKey = "", inviterOwnName = "Robin"),
        )
    }
}

@Preview
@Composable
private fun WhoInvitedYou_NameNotYetArrived_Preview() {
    // Shows the joining fallback: without inviterOwnName, the lead and hint use generic wording
    // and only the two preset chips appear.
    CompositionLocalProvider(LocalCalendarColors provides DarkSandColors) {
        NamePartnerScreen(
            name = "",
            onNameChange = {},
            onDone = {},
            // inviterOwnName left null: the inviter's name hasn't arrived yet.
            joining = PairingFlowState.JoiningGroup(people = 2, inviterKey = ""),
        )
    }
}

@Preview
@Composable
private fun NamePartner_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides DarkSandColors) {
        NamePartnerScreen(name = "Robin", onNameChange = {}, onDone = {})
    }
}
