/*
 * Shows a modal dialog for picking a month and year. MonthYearPicker holds the working selection,
 * which starts at currentMonth, and passes it to a stateless body. The body draws a year stepper,
 * a 4×3 month grid and Cancel/Go buttons. Each edit comes back up through a callback that copies
 * the selection with one field changed. Only Go passes the selection to onConfirm. For the
 * double-tap timeout after opening, the dialog's own dismiss requests are ignored, but the Cancel
 * button calls onDismiss directly.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.helpTopic
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable

import kotlinx.coroutines.delay

/** Short month labels — 3 letters each, displayed in a 3×4 grid. */
private val monthShortNames = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
)

/**
 * The dialog never hides itself; the caller decides what to do when onDismiss or onConfirm is
 * called.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonthYearPicker(
    currentMonth: Month,
    onDismiss: () -> Unit,
    onConfirm: (Month) -> Unit,
) {
    // Local selection state — year and month begin as the current month
    var selected by remember {
        // remember has no key, so if currentMonth changes while the dialog stays composed, the
        // selection keeps its old value; it resets only when the picker re-enters composition.
        mutableStateOf(currentMonth)
    }

    // Ignore dismiss requests until the double-tap timeout has elapsed
    // after the picker was opened.
    val settleMs = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // settled starts false on each entry into composition, and safeDismiss does nothing until it
    // flips.
    var settled by remember { mutableStateOf(false) }
    // Runs once per entry into composition. For example, with a 300 ms timeout, an outside tap 100
    // ms after opening is dropped, and one at 400 ms dismisses.
    LaunchedEffect(Unit) { delay(settleMs); settled = true }
    // settled is read when the lambda runs, not when it is built, so the remembered lambda sees
    // the later true value; keying on onDismiss rebuilds it if the callback changes.
    val safeDismiss = remember(onDismiss) { { if (settled) onDismiss() } }

    // Stops the month labels, year and button text from being long-press selected inside the
    // dialog.
    DisableSelection {
        // With the platform default width turned off, the 300 dp width set by the content decides
        // the dialog's width.
        BasicAlertDialog(
            onDismissRequest = safeDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth  = false,   // let us control width explicitly
            ),
        ) {
            HelpLayer(screenTopic = "month.picker", cornerButton = true) {
                // The same "month.picker" topic is given to both the help layer and this box.
                Box(modifier = Modifier.helpTopic("month.picker"), contentAlignment = Alignment.TopStart) {
                    // Each callback replaces one field, so stepping to 2025 and then tapping Mar
                    // gives year 2025, month 3; onConfirm reads selected when Go is tapped, so it
                    // passes the latest choice.
                    MonthYearPickerContent(
                        selected = selected,
                        current  = currentMonth,
                        onMonthChanged = { selected = selected.copy(month = it) },
                        onYearChanged  = { selected = selected.copy(year  = it) },
                        onDismiss = onDismiss,
                        onConfirm = { onConfirm(selected) },
                    )
                }
            }
        }
    }
}

// ── Dialog body ───────────────────────────────────────────────────────────────

@Composable
private fun MonthYearPickerContent(
    selected: Month,
    current: Month,
    onMonthChanged: (Int) -> Unit,
    onYearChanged: (Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors      = LocalCalendarColors.current
    val dialogShape = RoundedCornerShape(20.dp)

    // The clip comes before the background and border, and all three use the same shape, so the
    // fill and the 1 dp outline follow the rounded corners.
    Column(
        modifier = Modifier
            .width(300.dp)
            .clip(dialogShape)
            .background(colors.surface)
            .border(width = 1.dp, color = colors.border, shape = dialogShape),
        verticalArrangement = Arrangement.Top,
    ) {
        // ── Year stepper ──────────────────────────────────────────────────────
        YearRow(
            year = selected.year,
            onPrevYear = { onYearChanged(selected.year - 1) },
            onNextYear = { onYearChanged(selected.year + 1) },
        )

        // ── Divider ───────────────────────────────────────────────────────────
        HorizontalDivider(color = colors.divider)

        // ── Month grid ────────────────────────────────────────────────────────
        MonthGrid(
            selected       = selected,
            current        = current,
            onMonthSelected = onMonthChanged,
            modifier       = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        )

        // ── Action row ────────────────────────────────────────────────────────
        ActionRow(
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            modifier  = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        )
    }
}

// ── Year row ──────────────────────────────────────────────────────────────────

@Composable
private fun YearRow(
    year: Int,
    onPrevYear: () -> Unit,
    onNextYear: () -> Unit,
) {
    val colors     = LocalCalendarColors.current
    val headerFont = LocalHeaderFontFamily.current

    // SpaceBetween pins the arrows to the edges and centers the year between them; the year has no
    // bounds here, and each arrow moves it by exactly one.
    Row(
        modifier            = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment   = Alignment.CenterVertically,
    ) {
        NavArrow("‹", onClick = onPrevYear)

        // The year is shown as a bare number, so 2024 appears as "2024", with no grouping
        // separator.
        Text(
            text      = "$year",
            color     = colors.text,
            fontSize  = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = headerFont,
            textAlign  = TextAlign.Center,
        )

        NavArrow("›", onClick = onNextYear)
    }
}

/**
 * Gives press feedback by fading, not by a ripple: alpha animates from 1 toward 0.5 while pressed
 * and back when released.
 */
@Composable
private fun NavArrow(label: String, onClick: () -> Unit) {
    val colors            = LocalCalendarColors.current
    // Remembered so the same source survives recomposition; a new instance each time would lose
    // the pressed state that drives the fade.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed         by interactionSource.collectIsPressedAsState()
    // The animation eases between the two values instead of jumping, so a quick tap may never
    // reach 0.5.
    val pressAlpha        by animateFloatAsState(if (isPressed) 0.5f else 1f, label = "arrow_alpha")

    // The graphicsLayer alpha comes last, so it fades the whole 36 dp box together with its label.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .graphicsLayer { alpha = pressAlpha },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text      = label,
            color     = colors.muted,
            fontSize  = 22.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

// ── Month grid ────────────────────────────────────────────────────────────────

/**
 * 12 months laid out as 4 rows × 3 columns with 1 dp spacing between cells.
 */
@Composable
private fun MonthGrid(
    selected: Month,
    current: Month,
    onMonthSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer 1 dp spacing separates rows, and the inner one separates the cells within a row.
    Column(
        modifier              = modifier.fillMaxWidth(),
        verticalArrangement   = Arrangement.spacedBy(1.dp),
    ) {
        for (row in 0..3) {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                for (col in 0..2) {
                    // Maps grid position to month 1..12 row-major; for example, row 2, col 1 gives
                    // 2*3+1+1 = 8, and index 7 gives "Aug".
                    val month = row * 3 + col + 1  // 1-based
                    // The selected mark compares only the month, so it stays on the same cell when
                    // the year changes; the current-month mark also needs the selected year to
                    // equal the current year.
                    MonthCell(
                        label          = monthShortNames[month - 1],
                        month          = month,
                        isSelected     = month == selected.month,
                        isCurrentMonth = month == current.month && selected.year == current.year,
                        onSelected     = { onMonthSelected(month) },
                        modifier       = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun MonthCell(
    label: String,
    @Suppress("UNUSED_PARAMETER") month: Int,
    isSelected: Boolean,
    isCurrentMonth: Boolean,
    onSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors     = LocalCalendarColors.current
    val cellShape  = RoundedCornerShape(8.dp)

    // Selected is checked first, so a cell that is both selected and current gets the accent fill,
    // not accentBg.
    val bgColor = when {
        isSelected     -> colors.accent
        isCurrentMonth -> colors.accentBg
        else           -> colors.surface
    }
    // The text color mirrors the fill: surface-colored text on the accent fill, accent text on
    // accentBg, and muted text otherwise.
    val textColor = when {
        isSelected     -> colors.surface
        isCurrentMonth -> colors.accent
        else           -> colors.muted
    }
    // Selected and current cells both use Bold, so only color tells them apart; other cells use
    // SemiBold.
    val fontWeight = if (isSelected || isCurrentMonth) FontWeight.Bold else FontWeight.SemiBold

    // There is no indication, so a tap shows no press effect; the only visible response is the
    // selection color once the parent recomposes.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier         = modifier
            .height(44.dp)
            .clip(cellShape)
            .background(bgColor)
            .clickable(
                interactionSource = interactionSource,
                indication        = null,
                onClick           = onSelected,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text       = label,
            color      = textColor,
            fontSize   = 13.sp,
            fontWeight = fontWeight,
            letterSpacing = 0.02.sp,
        )
    }
}

// ── Action row ────────────────────────────────────────────────────────────────

@Composable
private fun ActionRow(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current

    // Both buttons have weight 1f, so they split the width equally after the 10 dp gap.
    Row(
        modifier              = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.Top,
    ) {
        // ── Cancel ──────────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surface2)
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text      = "Cancel",
                color     = colors.muted,
                fontSize  = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.08.sp,
            )
        }

        // ── Go / confirm ─────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accent)
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onConfirm),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text      = "Go",
                color     = colors.surface,
                fontSize  = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.08.sp,
            )
        }
    }
}

// ── Divider ───────────────────────────────────────────────────────────────────

@Composable
private fun HorizontalDivider(color: Color) {
    // A plain 1 dp box that spans the full width and is filled with the given color. Because it is
    // declared here, calls in this file use it and not a library divider.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(color),
    )
}
