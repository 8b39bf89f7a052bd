/*
 * Compose building blocks for bottom sheets: a grab handle, a two-line heading, a labelled field
 * wrapper and a two-button action bar. Each takes its colours from LocalCalendarColors and its
 * fonts from the body or header font locals, so all follow the current theme without extra
 * parameters. They keep no state of their own. The caller owns what is typed and what the buttons
 * do, and places the parts in its own column in whatever order it needs.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.adaptive.clickable

// Parts shared by the bottom sheets that edit one item of an event (a task, an alert): the grab
// handle, the heading, labelled fields and the Cancel/confirm bar.

/** The short rounded bar at the top centre of a bottom sheet. */
@Composable
fun SheetGrabber(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    // The caller's modifier goes on this outer box only, so it can place or pad the grabber, but
    // the bar inside keeps its fixed size.
    Box(modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp), contentAlignment = Alignment.Center) {
        // A 2dp corner radius on a 4dp-tall bar is half its height, so both ends come out fully
        // rounded.
        Box(Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(colors.border))
    }
}

/** The sheet's heading: the event's title, small and muted, over the sheet's [title]. */
@Composable
fun AlarmHeader(eventTitle: String, title: String, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Column(modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        // The event title is kept to one line and cut with an ellipsis. The sheet title below has
        // no line limit and may wrap.
        Text(
            eventTitle,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            title,
            color = colors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalHeaderFontFamily.current,
        )
    }
}

/** A field under a small upper-case [label]. */
@Composable
fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = LocalCalendarColors.current
    Column(modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        // The label is drawn exactly as passed, with no case change here, so an upper-case look
        // depends on the caller's string.
        Text(
            label,
            modifier = Modifier.padding(bottom = 6.dp),
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
        // The slot sits under the label in the same column, so the column's 16dp bottom padding
        // spaces each field from the next.
        content()
    }
}

/**
 * Cancel and [confirmText] side by side under a divider. The confirm button is dimmed and ignores
 * taps unless [canConfirm].
 */
@Composable
fun BottomActionBar(
    modifier: Modifier = Modifier,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    canConfirm: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(10.dp)
    // The background is on the whole column, so it also fills the navigation bar inset that the
    // row below adds as padding.
    Column(modifier.fillMaxWidth().background(colors.bg)) {
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cancel has no enabled flag and calls onDismiss on every tap.
            Box(
                Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(colors.surface2)
                    .border(1.dp, colors.border, shape)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Cancel", color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = font)
            }
            Box(
                Modifier
                    .weight(1f)
                    .alpha(if (canConfirm) 1f else 0.45f)
                    .clip(shape)
                    .background(colors.accent)
                    .clickable(enabled = canConfirm, role = Role.Button, onClick = onConfirm)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(confirmText, color = colors.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = font)
            }
        }
    }
}
