package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import obnotor.composeapp.generated.resources.x
import obnotor.composeapp.generated.resources.clock
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.notebook_pen
import obnotor.composeapp.generated.resources.Res
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource

/**
 * Body of an invite copy: the [look]'s header, an optional notice, the [times]
 * slot, the organiser's details and the `YOUR COPY` card holding [yours].
 *
 * Collapsed, the whole content scrolls as one full-size column. Expanded, it is
 * shown in a size-capped rounded card with a close button in its top-end corner.
 */
@Composable
fun InviteCopyLayout(
    look: InviteCopyLook,
    location: String?,
    expanded: Boolean,
    onClose: () -> Unit,
    times: @Composable () -> Unit,
    yours: @Composable () -> Unit,
) {
    val c = LocalCalendarColors.current

    // Built once as a lambda so the collapsed and expanded layouts show the same body and the same
    // spacing.
    val body: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(16.dp))
            // The notice's trailing spacer sits inside the let, so an absent notice leaves only
            // the single 16dp top gap.
            look.notice?.let {
                it()
                Spacer(Modifier.height(16.dp))
            }
            times()
            Spacer(Modifier.height(8.dp))
            FromOrganiser(look, location)
            Spacer(Modifier.height(12.dp))
            YourCopy(organiser = look.organiser, content = yours)
            Spacer(Modifier.height(40.dp))
        }
    }

    if (!expanded) {
        // The header scrolls together with the rest of the column.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            look.header()
            body()
        }
    } else {
        // A centred card; its whole content scrolls as one column.
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier.fillMaxSize().padding(26.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes its content's size up to 560dp wide and 760dp tall. Past that height
            // the inner column scrolls, and the 26dp outer padding keeps a margin on small
            // screens.
            Box(
                Modifier
                    .widthIn(max = 560.dp)
                    .heightIn(max = 760.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.bg)
                    // Eat the caller's backdrop click.
                    .clickable(interactionSource = interaction, indication = null) {},
                contentAlignment = Alignment.TopStart,
            ) {
                // The header scrolls away with the body here too; only the close button stays
                // fixed.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    look.header()
                    body()
                }

                // Outside the scrolling column, so it stays in place while the
                // content scrolls.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 14.dp, end = 16.dp)
                        .size(30.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.surface.copy(alpha = 0.7f))
                        .border(1.dp, c.border, RoundedCornerShape(8.dp))
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon's 14dp sits centred in a 30dp tap target.
                    Icon(
                        painterResource(Res.drawable.x),
                        contentDescription = "Close",
                        modifier = Modifier.size(14.dp),
                        tint = c.muted,
                    )
                }
            }
        }
    }
}

/**
 * The details the organiser sent — their time, the location and their note —
 * under a `FROM ORGANISER` caps label, followed by a line saying only the
 * organiser can change them. Shows nothing when none of the three is present.
 */
@Composable
private fun FromOrganiser(look: InviteCopyLook, location: String?) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // A description that is only whitespace counts as absent, so it neither adds a row nor keeps
    // the section from being hidden.
    val note = look.description?.trim()?.takeIf { it.isNotEmpty() }

    // Returning before the label means no empty `FROM` heading is drawn. Only null hides a
    // location; an empty string still counts as present and gets a row.
    if (location == null && note == null && look.theirTime == null) return

    SectionLabel("FROM ${look.organiser.uppercase()}")

    // The labels use the upper-cased organiser name to match the caps style, while the closing
    // sentence keeps the name as given.
    look.theirTime?.let { DetailValueRow(Res.drawable.clock, "${look.organiser.uppercase()}'S TIME", it) }
    location?.let { DetailValueRow(Res.drawable.map_pin, "LOCATION", it) }
    note?.let { DetailValueRow(Res.drawable.notebook_pen, "A NOTE FROM ${look.organiser.uppercase()}", it) }

    Text(
        "Only ${look.organiser} can change these.",
        Modifier.padding(start = 2.dp),
        color = c.muted,
        fontSize = 12.sp,
        fontFamily = body,
    )
}

/**
 * An accent-tinted, accent-bordered card with a bold `YOUR COPY` label and a
 * caption saying these settings are only on the user's calendar, followed by
 * [content].
 */
@Composable
private fun YourCopy(
    organiser: String,
    content: @Composable () -> Unit,
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.accent.copy(alpha = 0.05f))
            .border(1.5.dp, c.accent.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Text(
            "YOUR COPY",
            color = c.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
            letterSpacing = 1.sp,
        )
        Text(
            "Only on your calendar. $organiser and the other guests don't see these, " +
                "and $organiser's changes leave them alone.",
            Modifier.padding(top = 4.dp, bottom = 6.dp),
            color = c.muted,
            fontSize = 12.5.sp,
            fontFamily = body,
            lineHeight = 18.sp,
        )
        // The caller's settings go after the caption, inside the card's 12dp padding and accent
        // border.
        content()
    }
}
