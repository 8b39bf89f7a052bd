package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.tags.rememberTagChipPaint
import com.ralrazo.ui.components.tags.tagChip

/**
 * The default alerts of an event, grouped: each tag's own defaults first, then the Overall
 * Defaults. Every alert row is rendered by the caller through [row], together with its
 * [DefaultAlertStanding].
 *
 * [separator] is drawn above each group and receives the group's index. [groupModifier] is
 * applied to every group.
 */
@Composable
fun DefaultAlertGroups(
    defaults: EventDefaultAlerts,
    switchedOff: Set<String>,
    onEditTag: ((EventTag) -> Unit)?,
    onEditOverall: (() -> Unit)?,
    separator: @Composable (Int) -> Unit = {},
    groupModifier: Modifier = Modifier,
    row: @Composable (EventAlert, DefaultAlertStanding) -> Unit,
) {
    defaults.byTag.forEachIndexed { index, group ->
        separator(index)
        // Number of the tag's defaults still switched on for this event.
        val offered = group.alerts.count { it.id !in switchedOff }
        DefaultAlertGroup(
            title = "Tag Defaults",
            tag = group.tag,
            summary = "$offered on",
            editLabel = "EDIT TAG",
            onEdit = onEditTag?.let { edit ->
                remember(edit, group) {
                    {
                        edit(
                            group.tag
                        )
                    }
                }
            },
            modifier = groupModifier
        ) {
            // Tag defaults never carry a verdict. Their on state comes only from this event's
            // switchedOff set.
            group.alerts.forEach {
                row(
                    it,
                    DefaultAlertStanding(
                        on = it.id !in switchedOff,
                        lockedBy = null,
                        offNote = "Off for this event"
                    )
                )
            }
        }
    }
    // With no overall defaults, neither the separator nor the Overall group is drawn, so only the
    // tag groups remain.
    if (defaults.overall.isEmpty()) return
    // An overall default counts as on only when neither this event nor a tag switched it off.
    separator(defaults.byTag.size)
    DefaultAlertGroup(
        title = "Overall Defaults",
        tag = null,
        summary = "${
            defaults.overall.count {
                it.id !in switchedOff && it.id !in defaults.offByTag
            }
        } of ${defaults.overall.size} on",
        editLabel = "EDIT",
        onEdit = onEditOverall,
        modifier = groupModifier
    ) {
        defaults.overall.forEach {
            row(it, standingOf(defaults, it, switchedOff))
        }
    }
}

/** Where an overall default stands for this event: switched off by a tag, or on unless this
 * event switched it off. */
private fun standingOf(
    defaults: EventDefaultAlerts,
    alert: EventAlert,
    switchedOff: Set<String>,
): DefaultAlertStanding {
    // A tag's switch-off is checked first and wins over this event's own choice: the row shows as
    // off, carries the tag as its verdict, and its label names that tag.
    defaults.offByTag[alert.id]?.let { tag ->
        return DefaultAlertStanding(
            on = false,
            lockedBy = tag,
            offNote = "Off for ${tag.name} events",
        )
    }
    return DefaultAlertStanding(
        alert.id !in switchedOff,
        lockedBy = null,
        offNote = "Off for this event",
    )
}

/**
 * A default group collapsed to a single header row: the title, the tag it belongs to and a
 * summary. Tapping the row opens the group, showing the edit action (when [onEdit] is given)
 * and [content].
 */
@Composable
internal fun DefaultAlertGroup(
    title: String,
    tag: EventTag?,
    summary: String,
    editLabel: String,
    onEdit: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colours = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // Every group starts collapsed. The state is positional, so with no key in the caller's loop
    // it stays with the group's place in byTag, not with its tag.
    var open by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth(),
    ) {
        // The whole header row toggles the group, without a ripple.
        val toggle = remember { MutableInteractionSource() }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(toggle, indication = null, onClick = remember { { open = !open } })
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title.uppercase(),
                color = colours.muted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = body,
                letterSpacing = 1.2.sp,
            )
            if (tag != null) {
                TagPill(tag)
            }
            Text(
                text = "· $summary",
                Modifier.weight(1f),
                fontSize = 11.sp,
                color = colours.muted,
                fontFamily = body
            )
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = if (open) "Close" else "Open",
                modifier = Modifier
                    .size(18.dp)
                    .rotate(if (open) 180f else 0f),
                tint = colours.muted,
            )
        }
        if (open) {
            val edit = onEdit
            if (edit != null) {
                Text(
                    text = editLabel,
                    modifier = Modifier
                        .clickable(onClick = edit)
                        .padding(bottom = 4.dp),
                    color = colours.accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                    letterSpacing = 0.8.sp,
                )
            }
            // Rows are composed only while the group is open, so a collapsed group composes none
            // of them.
            content()
        }
    }
}

/** The tag's name as a single-line pill painted in the tag's colour for the current theme. */
@Composable
private fun TagPill(tag: EventTag) {
    val mode = LocalCalendarThemeMode.current
    // The paint follows the theme mode, so switching light or dark repaints the pill.
    val paint = rememberTagChipPaint(tag.colourForTheme(mode))
    Text(
        tag.name.uppercase(),
        Modifier
            .tagChip(paint, RoundedCornerShape(99.dp))
            .padding(horizontal = 8.dp, vertical = 1.dp),
        color = paint.ink,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.8.sp,
        maxLines = 1,
    )
}

/** A lock icon with a hint that the default has to be changed on its tag. */
@Composable
internal fun ChangeItOnTheTag() {
    val colours = LocalCalendarColors.current
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Lock,
            // Decorative: the text beside it says the same.
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colours.muted
        )
        Text(
            text = "Change it on the tag",
            color = colours.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current
        )
    }
}

/** Switch colours for alert rows, taken from the app's calendar colours. */
@Composable
fun alertSwitchColors(): SwitchColors {
    val colours = LocalCalendarColors.current
    // Colours not listed here keep the SwitchDefaults values.
    return SwitchDefaults.colors(
        checkedTrackColor = colours.accent,
        uncheckedThumbColor = colours.muted,
        uncheckedTrackColor = colours.surface2,
        uncheckedBorderColor = colours.muted,
        // Disabled and unchecked: the unchecked look, faded.
        disabledUncheckedThumbColor = colours.muted.copy(alpha = 0.4f),
        disabledUncheckedTrackColor = colours.surface2.copy(alpha = 0.5f),
        disabledUncheckedBorderColor = colours.muted.copy(alpha = 0.3f),
    )
}
