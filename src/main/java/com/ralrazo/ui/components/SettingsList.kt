package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.HelpButton
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.ui.adaptive.clickable

internal val MoreScreenGutter = 24.dp

/** A rounded settings card on the `surface` fill (14dp corners). Put [SettingsListRow]s in the
 * [content]. */
@Composable
internal fun SettingsListSection(
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface),
        content = content,
    )
}

/** A row inside a [SettingsListSection]. [label] is semibold 15sp
 * [com.ralrazo.CalendarColors.text]; [detail] is a 12sp [com.ralrazo.CalendarColors.muted]
 * line beneath; [badge] is a small accent count pill; [action] is a trailing text button (fires
 * [onAction], consuming the row tap). [chevron] draws the `›` (on by default). A thin
 * [com.ralrazo.CalendarColors.divider] rule sits under each row. */
@Composable
internal fun SettingsListRow(
    label: String,
    inter: FontFamily,
    detail: String? = null,
    chevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    badge: Int? = null,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    actionModifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes the leftover width, so long labels wrap instead of pushing
            // the trailing items out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                if (detail != null) {
                    Text(detail, color = colors.muted, fontSize = 12.sp, fontFamily = inter)
                }
            }
            // Zero and negative counts show no badge.
            if (badge != null && badge > 0) CountBadge(badge, colors.accent, colors.surface, inter)
            // Both the label and the handler are required; if either is null, no action is drawn.
            if (action != null && onAction != null) {
                RowAction(action, inter, onClick = onAction, modifier = actionModifier)
            }
            if (chevron) Text(text = "›", color = colors.faint, fontSize = 20.sp, fontFamily = inter)
        }
        // The 16dp start inset lines the divider up with the row's text padding.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}

/** A slim accent text button inside a [SettingsListRow]. Its tap fires [onClick] without
 * triggering the row's own tap. */
@Composable
private fun RowAction(label: String, inter: FontFamily, onClick: () -> Unit, modifier: Modifier) {
    val accent = LocalCalendarColors.current.accent
    Text(
        text = label,
        color = accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
    )
}

/** The small count pill a [SettingsListRow] can carry: [count] in [ink] on a [fill] circle. */
@Composable
private fun CountBadge(
    count: Int,
    fill: Color,
    ink: Color,
    inter: FontFamily,
) {
    Box(
        modifier = Modifier
            .padding(end = 8.dp)
            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            count.toString(),
            color = ink,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
            modifier = Modifier.padding(horizontal = 6.dp),
        )
    }
}

/** A More-tab destination's header: an accent `‹` back chevron (hidden when [onBack] is null)
 * and a large centered title. [titleSize] and [topPadding] set the title size and the space
 * above it. */
@Composable
internal fun MoreScreenHeader(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    titleSize: TextUnit = 38.sp,
    topPadding: Dp = 16.dp,
) {
    val colors = LocalCalendarColors.current
    ScreenHeadingWithHelp(modifier = modifier) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topPadding),
            contentAlignment = Alignment.Center,
        ) {
            if (onBack != null) {
                MoreBackChevron(onBack, modifier = Modifier.align(Alignment.CenterStart))
            }
            Text(
                title,
                color = colors.text,
                fontSize = titleSize,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 36.dp),
            )
        }
    }
}

/** The accent `‹` back affordance of [MoreScreenHeader]; tapping it calls [onBack]. */
@Composable
private fun MoreBackChevron(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val accent = LocalCalendarColors.current.accent
    val inter = LocalBodyFontFamily.current
    Text(
        text = "‹",
        color = accent,
        fontSize = 28.sp,
        fontFamily = inter,
        modifier = modifier
            .clickable(onClick = onBack)
            .padding(top = 4.dp, end = 12.dp, bottom = 4.dp),
    )
}

/**
 * Draws a screen heading [content] in a full-width box aligned by [contentAlignment] and
 * overlays the [HelpButton] at its top end, shifted right by [gutter] and raised by [raise].
 */
@Composable
internal fun ScreenHeadingWithHelp(
    modifier: Modifier = Modifier,
    gutter: Dp = MoreScreenGutter,
    raise: Dp = 0.dp,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = contentAlignment) {
        // The content is placed first, so the help button is drawn over it where they overlap.
        content()
        HelpButton(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = gutter, y = -raise)
                .padding(top = 2.dp),
        )
    }
}

/**
 * Sets the help mode's screen topic to [topic] when it differs; does nothing when no help mode
 * is provided.
 */
@Composable
internal fun HelpScreenTopic(topic: String) {
    // With no help mode provided, the function returns before anything is scheduled.
    val help = LocalHelpMode.current ?: return
    // The write is deferred to SideEffect so it runs only after this composition is applied, never
    // while composing. The inequality check skips scheduling it when the topic already matches.
    if (help.screenTopic != topic) SideEffect { help.screenTopic = topic }
}
