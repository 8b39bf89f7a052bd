/*
 * Shows a dialog that asks which category a typed phrase meant and reports the chosen category
 * refs through a callback. The entry composable picks one of two layouts by candidate count. With
 * exactly one candidate it shows a yes/no prompt. Otherwise it shows a scrolling checklist whose
 * selection state lives only inside that layout. Both layouts share the row look, the kind chip
 * and the bottom action bar, and closing the dialog in any way other than confirming calls
 * onDismiss with no selection.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.categories.CategoryKind
import com.ralrazo.categories.CategoryRef
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.ui.tooling.preview.Preview

/** Gap between candidate rows, and the height budgeted per row when capping the list. */
private val ROW_SPACING = 8.dp
private val ROW_SLOT = 52.dp

/**
 * The candidate column is capped at 52 dp × 6 = 312 dp; content taller than that scrolls inside
 * the dialog instead of growing it.
 */
private const val MAX_VISIBLE_ROWS = 6

/**
 * Asks which category a phrase that matches more than one selectable category meant. The chosen
 * refs come back through [onConfirm].
 *
 * A single candidate becomes a yes/no; several become a multi-select with None / Confirm.
 */
@Composable
fun SelectorDisambiguationDialog(
    phrase: String,
    candidates: List<CategoryRef>,
    onConfirm: (List<CategoryRef>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = localCalendarColors.current
    // Turns off text selection for everything in the dialog, so a long press on a row does not
    // start selecting its label.
    DisableSelection {
        // Back or a tap outside the dialog calls onDismiss, the same callback as the No and None
        // buttons, so the caller sees all three as "no choice".
        Dialog(onDismissRequest = onDismiss) {
            HelpLayer(
                modifier = Modifier
                    .width(320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
                screenTopic = "screen.which-selector",
            ) {
                // Uses the same topic string that HelpLayer receives as screenTopic.
                Column(Modifier.helpTopic("screen.which-selector")) {
                    // Only a size of exactly one takes the yes/no path. An empty list falls to the
                    // multi-select branch, which then shows no rows, and its Confirm stays
                    // disabled because nothing can be selected.
                    if (candidates.size == 1) {
                        SingleCandidate(candidates.first(), onConfirm, onDismiss)
                    } else {
                        MultipleCandidates(phrase, candidates, onConfirm, onDismiss)
                    }
                }
            }
        }
    }
}

// ── Single-category yes / no ──────────────────────────────────────────────────

@Composable
private fun SingleCandidate(
    candidate: CategoryRef,
    onConfirm: (List<CategoryRef>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = localCalendarColors.current
    val fonts = localBodyFontFamily.current

    Column(Modifier.padding(20.dp)) {
        Text("Did you mean:", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.text, fontFamily = fonts)

        Box(Modifier.padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.accentBg)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("•", fontSize = 18.sp, color = colors.accent, fontFamily = fonts)
                Text(
                    candidate.name,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, color = colors.text, fontFamily = fonts,
                    modifier = Modifier.padding(start = 10.dp).weight(1f),
                )
                // Calls the CategoryRef overload, which picks the badge or the kind label before
                // drawing the pill.
                KindChip(candidate)
            }
        }
    }

    // Sits after the padded Column, so the bar spans the dialog's full width below the content
    // without the 20 dp inset.
    ActionBar {
        BarButton("No", colors.muted, 1f) { onDismiss() }
        BarDivider()
        // Yes wraps the single candidate in a one-element list, so callers handle one result type
        // for both layouts.
        BarButton("Yes", colors.accent, 1f) { onConfirm(listOf(candidate)) }
    }
}

// ── Several categories — multi-select ────────────────────────────────────────

@Composable
private fun MultipleCandidates(
    phrase: String,
    candidates: List<CategoryRef>,
    onConfirm: (List<CategoryRef>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = localCalendarColors.current
    val fonts = localBodyFontFamily.current
    // The list starts empty on each entry into composition and keeps refs in tap order, not
    // candidate order. For example, tapping Judo and then Karate confirms [Judo, Karate].
    val selected = remember { mutableStateListOf<CategoryRef>() }

    Column(Modifier.padding(20.dp)) {
        Text("Which of these did you mean?", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.text,
            fontFamily = fonts, modifier = Modifier.padding(end = 24.dp))
        // The phrase is echoed in typographic quotes so the user can see which words caused the
        // ambiguity.
        Text("Select all that apply for “$phrase”", fontSize = 12.sp, color = colors.muted,
            fontFamily = fonts, modifier = Modifier.padding(top = 3.dp))

        // Candidate rows — scroll once they exceed MAX_VISIBLE_ROWS row slots.
        Column(
            Modifier
                .padding(top = 16.dp)
                .heightIn(max = ROW_SLOT * MAX_VISIBLE_ROWS)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(ROW_SPACING),
        ) {
            // Membership is checked with the list's contains. Two candidates that compare equal
            // therefore share one checked state, and one tap toggles both.
            candidates.forEach { ref ->
                CandidateRow(
                    ref = ref,
                    checked = ref in selected,
                    onToggle = { if (ref in selected) selected.remove(ref) else selected.add(ref) },
                )
            }
        }
    }

    ActionBar {
        BarButton("None", colors.muted, 1f) { onDismiss() }
        BarDivider()
        // For example, two checked rows give "Confirm (2)". With none checked the count is
        // dropped.
        val label = if (selected.isEmpty()) "Confirm" else "Confirm (${selected.size})"
        // The fourth argument is false while nothing is checked, so an empty confirmation cannot
        // be sent; None is the way out without a choice.
        BarButton(label, colors.accent, 1f, selected.isNotEmpty()) {
            // toList hands the callback a separate list, so later taps on the live state list do
            // not change what the caller received.
            onConfirm(selected.toList())
        }
    }
}

/**
 * The whole row is the tap target, and it carries no state of its own. The checked flag and the
 * toggle come from MultipleCandidates, and being checked swaps both the background and the border
 * to the accent colours.
 */
@Composable
private fun CandidateRow(
    ref: CategoryRef,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    val colors = localCalendarColors.current
    val fonts = localBodyFontFamily.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (checked) colors.accentBg else colors.surface2)
            .border(1.dp, if (checked) colors.accent else colors.border, RoundedCornerShape(10.dp))
            .clickable { onToggle() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckBox(checked)
        Text(
            ref.name,
            fontSize = 15.sp, fontWeight = FontWeight.Bold, color = colors.text, fontFamily = fonts,
            modifier = Modifier.padding(start = 11.dp).weight(1f),
        )
        KindChip(ref)
    }
}

/**
 * Unchecked, the box is transparent with a faint outline. Checked, it fills with the accent colour
 * and shows a 12 dp white check mark.
 */
@Composable
private fun CheckBox(checked: Boolean) {
    val colors = localCalendarColors.current
    Box(
        Modifier
            .size(20.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (checked) colors.accent else Color.Transparent)
            .border(2.dp, if (checked) colors.accent else colors.faint, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) CheckIcon(Modifier.size(12.dp), Color.White)
    }
}

/**
 * Badge for a category candidate: its own badge when it carries one, otherwise a label for its
 * kind ("Tag", "Event", "Observance").
 */
@Composable
private fun KindChip(ref: CategoryRef) = KindChip(
    ref.badge ?: when (ref.kind) {
        // The badge wins whenever it is non-null. For example, a CATALOGUE ref with badge
        // "Holiday" shows HOLIDAY, and without a badge it shows OBSERVANCE. The when covers every
        // kind, so it needs no else branch.
        CategoryKind.TAG -> "Tag"
        CategoryKind.EVENT -> "Event"
        CategoryKind.CATALOGUE -> "Observance"
    },
)

/** A small muted pill naming a candidate's category badge. */
@Composable
internal fun KindChip(label: String) {
    // The label is uppercased before drawing. The 999 dp corner radius is larger than the chip's
    // height, so both ends are fully rounded.
    val colors = localCalendarColors.current
    val fonts = localBodyFontFamily.current
    Text(
        label.uppercase(),
        fontSize = 10.sp, fontWeight = FontWeight.Bold, color = colors.muted, fontFamily = fonts,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(colors.bg)
            .border(1.dp, colors.border, RoundedCornerShape(999.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

// ── Previews ─────────────────────────────────────────────────────────────────

@Preview
@Composable
private fun SelectorDisambiguation_Single_Preview() {
    // One candidate, which exercises the yes/no branch.
    SelectorDisambiguationDialog(
        phrase = "gym",
        candidates = listOf(CategoryRef(CategoryKind.TAG, "Gym")),
        onConfirm = {},
        onDismiss = {},
    )
}

@Preview
@Composable
private fun SelectorDisambiguation_Multiple_Preview() {
    // Three candidates, which exercises the multi-select branch with no scrolling.
    SelectorDisambiguationDialog(
        phrase = "martial arts",
        candidates = listOf(
            CategoryRef(CategoryKind.EVENT, "Karate"),
            CategoryRef(CategoryKind.EVENT, "Judo"),
            CategoryRef(CategoryKind.EVENT, "Boxing"),
        ),
        onConfirm = {},
        onDismiss = {},
    )
}

/** More candidates than visible rows — the list scrolls within a capped height. */
@Preview
@Composable
private fun SelectorDisambiguation_Overflow_Preview() {
    // Eight candidates are more than the six row slots, so the list has to scroll.
    val list = listOf("Karate", "Judo", "Boxing", "Football", "Tennis", "Swimming", "Cycling", "Running")
        .map { CategoryRef(CategoryKind.EVENT, it) }
    SelectorDisambiguationDialog(
        phrase = "sport",
        candidates = list,
        onConfirm = {},
        onDismiss = {},
    )
}
