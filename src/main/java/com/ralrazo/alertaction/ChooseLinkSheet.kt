/*
 * Shows a bottom sheet for choosing which link an alert action opens. ChooseLinkSheet wraps
 * ChooseLinkContent in AppBottomSheet and passes all its arguments through unchanged. Dismissing
 * the sheet goes to the same onCancel callback as the Cancel button. The content draws a header
 * with a back action, then a scrollable column of the event's links and an add slot, then a hint
 * and a Cancel button. A row is marked as picked when its URL equals the URL of the current
 * OpenLink action.
 */
package com.ralrazo.alertaction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.links.AddLinkSlot
import com.ralrazo.links.LinkRow
import com.ralrazo.models.AlertAction
import com.ralrazo.models.EventLink
import com.ralrazo.models.LinkKind
import com.ralrazo.models.LinkSource
import com.ralrazo.ui.sheets.AppBottomSheet
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * "Choose Link" stage sheet. Lets the user pick one of the event's links
 * (when [linksBelongToEvent] is set) or add a new one via [onAdd].
 */
@Composable
fun ChooseLinkSheet(
    links: List<EventLink>,
    current: AlertAction.OpenLink?,
    contextLine: String,
    linksBelongToEvent: Boolean,
    onPick: (EventLink) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing the sheet by gesture calls onCancel, the same callback the Cancel button uses, so
    // both exits behave alike.
    AppBottomSheet(onDismiss = onCancel, helpTopic = "screen.choose-action") {
        ChooseLinkContent(links, current, contextLine, linksBelongToEvent, onPick, onAdd, onBack, onCancel)
    }
}

/**
 * Body of the "Choose Link" sheet: header with context line, the event's
 * links, an add slot, a hint and a Cancel button.
 */
@Composable
fun ChooseLinkContent(
    links: List<EventLink>,
    current: AlertAction.OpenLink?,
    contextLine: String,
    linksBelongToEvent: Boolean,
    onPick: (EventLink) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    // Colors and the body font come from composition locals, so callers must provide them; the
    // preview sets the colors explicitly.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        ActionSheetHeader(title = "Choose Link", contextLine = contextLine, onBack = onBack)
        // weight(1f, fill = false) lets this column take only the height its rows need, capped at
        // the space left over, so the header, hint and Cancel button stay visible while long lists
        // scroll.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // When the links are not the event's own, no section label and no rows are drawn, and
            // only the add slot appears.
            if (linksBelongToEvent) {
                Text(
                    "THIS EVENT'S LINKS",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.14.em,
                )
                // An empty list shows this placeholder, and the forEach below then draws nothing.
                if (links.isEmpty()) {
                    Text(
                        "This event has no links yet.",
                        color = colors.muted,
                        fontSize = 13.sp,
                        fontFamily = bodyFont,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    )
                }
                // The pick lambda is remembered per onPick and link pair, so each row keeps the
                // same callback across recompositions until either of them changes.
                links.forEach { link ->
                    val pick = remember(onPick, link) { { onPick(link) } }
                    LinkRow(
                        link,
                        false,
                        null,
                        onPick = pick,
                        picked = current?.url == link.url,
                    )
                }
            }
            // The add slot is shown in both modes, below any link rows.
            AddLinkSlot(onAdd)
        }
        // The hint follows the same flag: added links join the event's Links when the alert is
        // saved, or else stay on this alert.
        SheetHint(
            if (linksBelongToEvent) {
                "A link you add here joins the event's Links when you save the alert."
            } else {
                "The link is kept on this alert."
            },
        )
        SheetActionButton(
            "Cancel",
            onCancel,
            true,
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
    }
}

/** Sample links for the preview: a meeting link and a plain one. */
private val SampleLinks = listOf(
    EventLink("1", "https://acme.zoom.us/j/81234567890", LinkKind.ZOOM, "Zoom Meeting", LinkSource.DESCRIPTION),
    EventLink("2", "https://example.com/q3-plan", LinkKind.OTHER, "Q3 Plan"),
)

@Preview
@Composable
private fun ChooseLinkPreview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The preview shows both sample links with no current action, so no row is picked, and all
        // callbacks do nothing.
        ChooseLinkContent(listOf(SampleLinks[0], SampleLinks[1]), null, "Alert · Morning · Interview Prep", true, {}, {}, {}, {})
    }
}
