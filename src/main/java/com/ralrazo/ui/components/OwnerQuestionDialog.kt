/*
 * Shows a dialog that asks the user which sharing member a given word refers to, and reports the
 * answer only through onChoose or onNeither. The public entry picks one of two bodies by the size
 * of the partners list. Each body emits a padded content column followed by an ActionBar into the
 * same outer Column, so the two stack vertically inside the rounded card. The several-partner body
 * keeps the pending pick in remembered state, which each PartnerRow sets through its onSelect
 * lambda. Small private pieces such as Title, PartnerName and RadioDot read colours and the body
 * font from composition locals.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Asks which partner the user means by [word]. With a single candidate it asks a
 * plain yes/no question; with several it lists the candidates as a radio list and
 * Confirm stays disabled until one is chosen.
 *
 * The several-partner list is capped at six row slots in height and scrolls
 * beyond that, so the action bar stays visible.
 */
@Composable
fun OwnerQuestionDialog(
    word: String,
    partners: List<SharingMember>,
    onChoose: (SharingMember) -> Unit,
    onNeither: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    DisableSelection {
        // Dismissing the dialog calls onNeither, so closing it by back press or an outside tap
        // counts as rejecting every candidate rather than being a separate outcome.
        Dialog(onDismissRequest = onNeither) {
            // The clip comes before the background so the surface fill follows the 16dp corners,
            // and the border uses the same shape so its outline matches the fill.
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
            ) {
                // Only a list of exactly one takes the yes/no path. Every other size goes to the
                // radio list, including an empty list, which shows no rows, so Confirm never
                // enables and only Neither remains.
                if (partners.size == 1) {
                    OnePartner(word, partners.first(), onChoose, onNeither)
                } else {
                    SeveralPartners(word, partners, onChoose, onNeither)
                }
            }
        }
    }
}

/** Single-partner body: the candidate echoed back with a yes/no question. */
@Composable
private fun OnePartner(
    word: String,
    partner: SharingMember,
    onChoose: (SharingMember) -> Unit,
    onNeither: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(modifier = Modifier.padding(20.dp)) {
        // The word is shown between curly quotes, and the display name is inserted as it stands.
        Title("By “$word” do you mean ${partner.displayName}?")
        Row(
            modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accentBg)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonInitial(name = partner.displayName, size = 24.dp)
            PartnerName(partner.displayName)
        }
        Text(
            text = "Calendite remembers this. Change it in Settings, under Other Names.",
            modifier = Modifier.padding(top = 12.dp),
            color = colors.faint,
            fontSize = 11.5.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 16.sp,
        )
    }
    // The ActionBar is emitted after the padded Column, so it lies outside the 20dp content
    // padding and spans the card's full width.
    ActionBar {
        BarButton(
            label = "No",
            color = colors.muted,
            weight = 1f,
            onClick = { onNeither() },
        )
        BarDivider()
        // Yes hands back the single candidate; No and dismissal both end in onNeither.
        BarButton(
            label = "Yes",
            color = colors.accent,
            weight = 1f,
            onClick = { onChoose(partner) },
        )
    }
}

/** Several-partner body: "who do you mean", a radio list, then Neither / Confirm. */
@Composable
private fun SeveralPartners(
    word: String,
    partners: List<SharingMember>,
    onChoose: (SharingMember) -> Unit,
    onNeither: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // The pick starts as null whenever this body enters composition, and remember keeps it across
    // recompositions so a tap survives the redraw it triggers.
    var chosen by remember { mutableStateOf<SharingMember?>(null) }
    Column(modifier = Modifier.padding(20.dp)) {
        Title("Who do you mean by “$word”?")
        Text(
            text = "Calendite remembers this for next time.",
            modifier = Modifier.padding(top = 3.dp),
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
        // The cap is 52dp × 6 = 312dp. A three-row list stays at its natural height, and a longer
        // list scrolls inside the cap. heightIn comes before verticalScroll so the cap bounds the
        // visible area rather than the content.
        Column(
            modifier = Modifier
                .padding(top = 16.dp)
                .heightIn(max = ROW_SLOT * MAX_VISIBLE_ROWS)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Highlighting uses SharingMember equality, so two list entries that compare equal
            // would both show as selected.
            partners.forEach { partner ->
                PartnerRow(
                    partner = partner,
                    selected = partner == chosen,
                    onSelect = { chosen = partner },
                )
            }
        }
    }
    ActionBar {
        BarButton(
            label = "Neither",
            color = colors.muted,
            weight = 1f,
            onClick = { onNeither() },
        )
        BarDivider()
        // Confirm is enabled only after a pick. The let also checks the pick inside the callback,
        // so onChoose never receives null.
        BarButton(
            label = "Confirm",
            color = colors.accent,
            weight = 1f,
            enabled = chosen != null,
            onClick = { chosen?.let { onChoose(it) } },
        )
    }
}

/** One row of the several-partner list: a tappable card with a radio dot. */
@Composable
private fun PartnerRow(
    partner: SharingMember,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // clickable comes after the clip, background and border and before the padding, so the tap
    // area is the whole rounded card, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.accentBg else colors.surface2)
            .border(
                width = 1.dp,
                color = if (selected) colors.accent else colors.border,
                shape = RoundedCornerShape(10.dp),
            )
            .clickable(onClick = { onSelect() })
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonInitial(name = partner.displayName, size = 24.dp)
        PartnerName(partner.displayName)
        // PartnerName takes weight 1f, which pushes the dot to the row's trailing edge.
        RadioDot(selected)
    }
}

/**
 * Bold 18sp heading used by both bodies.
 */
@Composable
private fun Title(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        color = colors.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 24.sp,
    )
}

/**
 * The RowScope receiver is what makes Modifier.weight available, so this can only be called inside
 * a Row.
 */
@Composable
private fun RowScope.PartnerName(name: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = name,
        modifier = Modifier
            .padding(start = 11.dp)
            .weight(1f),
        color = colors.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
    )
}

/** Thick accent ring when chosen, thin faint ring when not. */
@Composable
private fun RadioDot(selected: Boolean) {
    val colors = LocalCalendarColors.current
    // In the 20dp circle, a 6dp border leaves an 8dp hollow centre when selected, and a 2dp border
    // leaves 16dp when not.
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(CircleShape)
            .border(
                width = if (selected) 6.dp else 2.dp,
                color = if (selected) colors.accent else colors.faint,
                shape = CircleShape,
            ),
    )
}

/** The list grows to six row slots, then scrolls. */
private val ROW_SLOT = 52.dp
/**
 * Together with ROW_SLOT, this sets the 312dp height limit on the radio list.
 */
private const val MAX_VISIBLE_ROWS = 6

/**
 * Sample member used by both previews.
 */
private val previewAlice = SharingMember(memberId = "alice", displayName = "Alice Smith", emoji = "")

@Preview
@Composable
private fun OwnerQuestionOnePartnerPreview() {
    // One partner, so this preview shows the yes/no body.
    OwnerQuestionDialog(
        word = "wife",
        partners = listOf(previewAlice),
        onChoose = {},
        onNeither = {},
    )
}

@Preview
@Composable
private fun OwnerQuestionSeveralPartnersPreview() {
    // Three partners, so this preview shows the radio list with Confirm still disabled.
    OwnerQuestionDialog(
        word = "wife",
        partners = listOf(
            previewAlice,
            SharingMember(memberId = "mum", displayName = "Mum", emoji = ""),
            SharingMember(memberId = "tom", displayName = "Tom", emoji = ""),
        ),
        onChoose = {},
        onNeither = {},
    )
}
