package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell

import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.AlertStrip
import com.ralrazo.ui.screens.StripMarker
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle

/** The built-in options, listed before the user's custom ones. */
private val SETUP_ALERT_OPTIONS = emptyList<SetupAlertOption>()

@Composable
fun StepDefaultAlerts(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    selected: Set<String>,
    /** User-created alerts, rendered and toggled alongside the built-in
     *  [SETUP_ALERT_OPTIONS]. */
    custom: List<SetupAlertOption>,
    openPreview: String?,
    onToggle: (String) -> Unit,
    onTogglePreview: (String) -> Unit,
    onCreate: () -> Unit,
    onContinue: () -> Unit,
    inlineButtons: Boolean = true,
    /** Scroll state of the page column; a fresh one when not passed in. */
    scrollState: ScrollState = rememberScrollState(),
    subtitle: String = "Every event gets these. You can turn one off for any event later.",
) {
    // Built-in options come first, so both the rows and the strip markers list them before the
    // custom ones.
    val options = SETUP_ALERT_OPTIONS + custom
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepIcon(Res.drawable.bell, colors)
        StepHeading("Overall Default ", "Alerts", "", colors, headerFont)
        StepSubtitle(subtitle, colors, inter)
        Spacer(Modifier.height(16.dp))

        // The selected options whose scope covers the strip, shown as
        // markers on a sample event.
        val onStrip = options.filter { it.default.alert.id in selected && it.default.scope.covers(false) }
        if (onStrip.isNotEmpty()) {
            // Sample event from 10 * 60 = 600 to 640 minutes, a 40-minute slot. The strip is
            // skipped entirely when no selected option qualifies.
            AlertStrip(
                label = "Dentist",
                startMin = 10 * 60,
                endMin = 10 * 60 + 40,
                markers = onStrip.map {
                    StripMarker(
                        total = ringsAt(it.default.alert),
                        marker = it.default.alert.kindLook.marker,
                        label = offLabel(it.default.alert),
                    )
                },
            )
            Spacer(Modifier.height(12.dp))
        }

        // Selection and preview are keyed by alert id, so two options sharing an id toggle and
        // preview together.
        for (option in options) {
            val alert = option.default.alert
            // openPreview holds a single id, so at most one row shows its preview, and none when
            // it is null.
            AlertOptionRow(option, alert.id in selected, openPreview == alert.id,
                { onToggle(alert.id) }, { onTogglePreview(alert.id) }, colors, inter)
            Spacer(Modifier.height(10.dp))
        }

        // "Create an Alert" button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(onClick = onCreate)
                .padding(13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("+  Create an Alert", color = colors.accent, fontSize = 14.sp,
                fontFamily = inter, fontWeight = FontWeight.Medium)
        }

        // When false, no Continue button is drawn and onContinue is never called from this screen.
        if (inlineButtons) {
            PrimaryButton("Continue", colors, inter, 16.dp, onClick = onContinue)
        }
        // Bottom gap stays inside the scroll content, below the last button.
        Spacer(Modifier.height(16.dp))
    }
}
