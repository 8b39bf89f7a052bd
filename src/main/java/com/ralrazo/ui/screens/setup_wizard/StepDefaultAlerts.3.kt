package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable

// One selectable default-alert option: kind badge, title, summary, selection tick
// and an expandable preview.
@Composable
private fun AlertOptionRow(
    option: SetupAlertOption, selected: Boolean, previewOpen: Boolean,
    onToggle: () -> Unit, onTogglePreview: () -> Unit,
    colors: CalendarColors, inter: FontFamily,
) {
    val look = option.default.alert.kindLook
    // Border and fill share the same 200 ms tween, so both change together when selection flips.
    val borderColor by animateColorAsState(if (selected) colors.accent else colors.border, tween(200), label = "optionBorder")
    val bg by animateColorAsState(if (selected) colors.accentBg else colors.surface, tween(200), label = "optionBg")
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background so the animated fill follows the rounded corners. The border
    // uses the same shape so its outline matches.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(bg).border(1.dp, borderColor, shape),
    ) {
        // Row header, whole row toggles selection.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindBadge(look, colors)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all remaining width, which keeps the Tick pinned to
            // the right edge.
            Column(Modifier.weight(1f)) {
                // Title line plus an accent-coloured inline recommendation.
                Text(buildAnnotatedString {
                    append(option.title)
                    if (option.recommended) {
                        withStyle(SpanStyle(color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)) {
                            // The two leading spaces separate the badge from the title, since both
                            // are in one annotated string.
                            append("  Recommended")
                        }
                    }
                }, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
                // Kind word plus the words for the alert's scope.
                Text(buildAnnotatedString {
                    // Only alarms get the accent colour here. Every other kind stays muted.
                    withStyle(SpanStyle(
                        color = if (look == AlertKindLook.Alarm) colors.accent else colors.muted,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                    )) { append(look.word.uppercase()) }
                    append(" \u00b7 ${option.default.scope.scopeWords}")
                }, modifier = Modifier.padding(top = 2.dp), color = colors.muted, fontSize = 11.5.sp, fontFamily = inter)
                // "Preview" disclosure, only this link opens it, not the selection toggle.
                val previewSrc = remember { MutableInteractionSource() }
                // This clickable sits inside the header's clickable and takes the tap itself, so
                // opening the preview never toggles selection. A null indication means no ripple.
                Row(
                    Modifier.padding(top = 4.dp).clickable(interactionSource = previewSrc, indication = null, onClick = onTogglePreview),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (previewOpen) "Hide Preview" else "Preview",
                        color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                    // Rotating 180° when open flips the arrow to point up. The content description
                    // is null because the text beside it already labels the control.
                    Icon(Icons.Outlined.KeyboardArrowDown, null,
                        Modifier.size(16.dp).rotate(if (previewOpen) 180f else 0f), tint = colors.accent)
                }
            }
            Tick(selected, colors)
        }
        // Inline preview of this option, shown inside the card.
        if (previewOpen) {
            // The preview sits outside the clickable header row, so taps inside it never change
            // selection.
            Column(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AlertPreview(option.default, colors, inter)
            }
        }
    }
}
