/*
 * Draws a tappable warning card whose colors and font come from composition locals, so it follows
 * whatever theme is provided above it. Every element is tinted with the same danger color, and the
 * modifier chain on the row decides how the fill, outline and tap area fit together.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alert_circle

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.painterResource

/** Opacity of the faint danger fill behind the attention notice. */
private const val WashAlpha = 0.1f

/**
 * Compact urgent notice: a rounded card outlined in the danger color with a
 * faint danger-colored wash, a danger icon, a bold [title], and a [detail]
 * line below it. Clickable — taps fire [onClick].
 */
@Composable
fun AttentionNotice(
    title: String,
    detail: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // One shape is shared by clip and border, so the wash and the outline have the same 11dp
    // corners.
    val shape = RoundedCornerShape(11.dp)
    // Modifier order matters here: clip comes before background so the wash stays inside the
    // rounded corners. Clickable comes before padding so taps on the padded edge also count. The
    // caller's modifier is applied first, so it wraps outside all of this.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.danger.copy(alpha = WashAlpha))
            .border(1.5.dp, colors.danger, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription marks the icon as decorative for accessibility services, and
        // the title text carries the meaning.
        Icon(
            painter = painterResource(Res.drawable.alert_circle),
            contentDescription = null,
            tint = colors.danger,
            modifier = Modifier.size(17.dp),
        )
        // With Alignment.Top on the row, the icon stays level with the title even when the detail
        // wraps onto several lines.
        Column {
            Text(
                title,
                color = colors.danger,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
            // The smaller size, lighter weight and 5dp top gap set the detail line below the title
            // in rank.
            Text(
                detail,
                color = colors.danger,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}
