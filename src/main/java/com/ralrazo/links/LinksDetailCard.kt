/*
 * Renders a card that lists an event's links under a header showing their count and an add button.
 * The links pass through `visible` once, and that one result feeds both the header count and the
 * rows, so the two always agree. Colors and the body font come from composition locals, so the
 * card follows whatever theme the caller provides. Tapping the add button only calls `onManage`,
 * and the card keeps no state of its own.
 */
package com.ralrazo.links

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.link_2

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventLink
import com.ralrazo.models.visible
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.painterResource

@Composable
fun LinksDetailCard(
    links: List<EventLink>,
    onManage: () -> Unit,
) {
    // Computed once per composition, so the header count and the rows below read the same list.
    val shown = links.visible
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The clip and the border share one shape, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(13.dp)

    // Modifier order matters here. The bottom padding comes first, so the 9dp gap sits outside the
    // clipped background and border, while the final 14dp padding insets the content inside them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(14.dp),
    ) {
        // ── header ─────────────────────────────────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                // With a null contentDescription, accessibility services skip the icon, and the
                // header text beside it carries the meaning.
                Icon(
                    painter            = painterResource(Res.drawable.link_2),
                    contentDescription = null,
                    modifier           = Modifier.size(18.dp),
                    tint               = colors.accent,
                )
            }
            // weight(1f) gives this text the row's leftover width, which pushes the add button to
            // the right edge. Three shown links read "LINKS · 3", and an empty list reads "LINKS ·
            // 0".
            Text(
                text          = "LINKS · ${shown.size}",
                modifier      = Modifier.weight(1f),
                color         = colors.accent,
                fontSize      = 12.sp,
                fontWeight    = FontWeight.Bold,
                fontFamily    = bodyFont,
                letterSpacing = 0.8.sp,
            )
            // The interaction source is remembered, so it survives recomposition. Indication is
            // null, so no press effect is requested.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.accentBg)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication        = null,
                        onClick           = onManage,
                    )
                    .padding(horizontal = 13.dp, vertical = 7.dp),
            ) {
                Text(
                    "+ Add",
                    color      = colors.accent,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                )
            }
        }

        // ── links list ─────────────────────────────────────────────
        Spacer(Modifier.height(12.dp))
        // spacedBy puts 9dp only between rows, not before the first or after the last. With no
        // links the column stays empty, leaving just the header and the 12dp spacer.
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // Each row gets false and null positionally as its second and third arguments, with
            // the theme's bg color as its fourth.
            shown.forEach { link ->
                LinkRow(link, false, null, colors.bg)
            }
        }
    }
}
