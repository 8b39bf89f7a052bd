package com.ralrazo.ui.screens.base_event.inner_events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.InnerEventDetail
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.screens.BottomActionBar
import com.ralrazo.ui.screens.base_event.PartnerHeading
import com.ralrazo.ui.screens.base_event.eventKindLabel
import com.ralrazo.ui.screens.base_event.partnerTimesText

/**
 * The page of an inner event, shown over its host (Tab.InnerEventDetail): which event it sits
 * inside (tap to open that one), its name, day and times, and an Edit / Delete bar.
 *
 * @param detail The inner event's occurrence and the series it sits inside.
 * @param onClose Leaves the page.
 * @param onOpenOuter Opens the host event's own page.
 * @param onEdit Opens the editor for the inner event inside its host.
 * @param onDelete Deletes the inner event.
 */
@Composable
fun InnerEventDetailScreen(
    detail: InnerEventDetail,
    onClose: () -> Unit,
    onOpenOuter: (EventSeries) -> Unit = {},
    onEdit: (inner: EventSeries, outer: EventSeries) -> Unit = { _, _ -> },
    onDelete: () -> Unit = {},
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val inner = detail.inner
    val accent = asComposeColor(inner.eventColour.colourForTheme(LocalCalendarThemeMode.current))
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Text(
                "← Inside ${detail.outer.title}",
                modifier = Modifier.clickable(role = Role.Button) { onOpenOuter(detail.outer) }.padding(bottom = 12.dp),
                color = colors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = font,
            )
            PartnerHeading(
                ownerName = detail.outer.title,
                name = inner.title,
                accent = accent,
                subtitle = "An ${eventKindLabel(inner.kind)} inside ${detail.outer.title}",
            )
            Text(inner.occurrenceDate.toString(), color = colors.text, fontSize = 14.sp, fontFamily = font)
            Spacer(Modifier.height(4.dp))
            Text(partnerTimesText(inner.event, true), color = colors.text, fontSize = 14.sp, fontFamily = font)
            Text(
                "Delete",
                modifier = Modifier.padding(top = 24.dp).clickable(role = Role.Button, onClick = onDelete),
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = font,
            )
        }
        BottomActionBar(confirmText = "Edit", onDismiss = onClose, onConfirm = { onEdit(inner.event, detail.outer) })
    }
}
