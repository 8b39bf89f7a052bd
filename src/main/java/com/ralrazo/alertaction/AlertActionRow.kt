/*
 * Renders one configured alert action as a tappable card. rememberActionSummary reduces the
 * nullable AlertAction to a title, an optional detail and a set flag. AlertActionRow and
 * ActionGlyph both read that summary to pick colors, font weight and the glyph. Colors and the
 * body font come from composition locals, and installed-app state comes from LocalAppCatalog,
 * which may be absent. Taps on the card go to onOpen, and the × shown whenever an action exists
 * goes to onClear.
 */
package com.ralrazo.alertaction

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.applaunch.LocalAppCatalog
import com.ralrazo.links.LinkGlyph
import com.ralrazo.links.rememberLinkApp
import com.ralrazo.models.AlertAction

import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * One action row: a small caps label (default "ACTIONS") + a card carrying the configured
 * action's glyph + title + optional detail, with a `×` to clear. Tapping the card
 * calls `onOpen`.
 */
@Composable
fun AlertActionRow(
    action: AlertAction?,
    onOpen: () -> Unit,
    onClear: () -> Unit,
    label: String = "ACTIONS",
) {
    val colors = LocalCalendarColors.current
    val fontFamily = LocalBodyFontFamily.current
    // Computed once per composition and shared by the card border, the title styling and
    // ActionGlyph, so all three agree on whether the action counts as set.
    val summary = rememberActionSummary(action)
    val shape = RoundedCornerShape(10.dp)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            letterSpacing = 1.sp,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .then(
                    if (summary.set) {
                        // The set state gets the accent fill and border. A null action or an
                        // uninstalled app gets the neutral surface and border.
                        Modifier.background(colors.accentBg).border(1.dp, colors.accent, shape)
                    } else {
                        Modifier.background(colors.surface).border(1.dp, colors.border, shape)
                    },
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onOpen,
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionGlyph(action, summary)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    summary.title,
                    color = when {
                        // Three title tones: faint for the empty "Add Action" prompt, muted for an
                        // action that exists but is not set (an uninstalled app), and normal text
                        // otherwise.
                        action == null -> colors.faint
                        !summary.set -> colors.muted
                        else -> colors.text
                    },
                    fontSize = 15.sp,
                    fontWeight = if (summary.set) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = fontFamily,
                )
                // Detail is null for the empty state, for an uninstalled app and for a call whose
                // name is blank, so the card then shows a single line.
                summary.detail?.let {
                    Text(it, color = colors.muted, fontSize = 11.5.sp, fontFamily = fontFamily)
                }
            }
            // The clear control appears for any non-null action, including an uninstalled app, and
            // has its own interaction source separate from the card's.
            action?.let {
                Text(
                    "×",
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClear,
                    ),
                    color = colors.muted,
                    fontSize = 14.sp,
                    fontFamily = fontFamily,
                )
            }
            // The chevron is decorative; taps on it land on the card's clickable and call onOpen.
            Text("›", color = colors.muted, fontSize = 18.sp, fontFamily = fontFamily)
        }
    }
}

@Composable
fun rememberActionSummary(action: AlertAction?): ActionSummary {
    val catalog = LocalAppCatalog.current
    return when (action) {
        null -> ActionSummary("Add Action", null, false)
        // The number is only shown as detail when a name is present in the title.
        is AlertAction.Call -> ActionSummary(
            "Call " + action.displayName,
            action.number.takeIf { action.name.isNotBlank() },
            true,
        )
        is AlertAction.OpenApp -> {
            // A missing catalog counts as not installed. For example, an app labelled "Maps" with
            // no catalog yields title "Maps uninstalled", no detail and set = false.
            val installed = catalog?.isInstalled(action.app.packageName) ?: false
            ActionSummary(
                if (installed) action.app.label else action.app.label + " uninstalled",
                if (installed) "Opens when it rings" else null,
                installed,
            )
        }
        is AlertAction.OpenLink -> ActionSummary(
            action.verbLabel,
            opensInText(rememberLinkApp(action.url)) +
                " · " + action.url.removePrefix("https://").removePrefix("http://"),
            true,
        )
    }
}

/**
 * Chooses a glyph per action type. An outlined 24dp rounded square stands in both for the empty
 * state and for an app with no icon to show.
 */
@Composable
private fun ActionGlyph(action: AlertAction?, summary: ActionSummary) {
    val colors = LocalCalendarColors.current
    when (action) {
        null -> Box(
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .border(1.5.dp, colors.muted, RoundedCornerShape(6.dp)),
        )
        is AlertAction.Call -> Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(colors.accentBg)
                .border(1.5.dp, colors.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // No content description is given; the title text beside the glyph already names the
            // call.
            Icon(Icons.Outlined.Call, null, modifier = Modifier.size(15.dp), tint = colors.accent)
        }
        is AlertAction.OpenLink -> LinkGlyph(action.kind, rememberLinkApp(action.url), 28.dp)
        is AlertAction.OpenApp -> {
            // The icon is only requested when the summary is set, so an uninstalled app skips the
            // lookup. If iconFor returns null, the row falls back to the outlined square.
            val icon = if (summary.set) LocalAppCatalog.current?.iconFor(action.app.packageName) else null
            if (icon != null) {
                Image(
                    icon,
                    action.app.label,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .border(1.5.dp, colors.muted, RoundedCornerShape(6.dp)),
                )
            }
        }
    }
}

/**
 * Only the color local is provided here, using the light sand palette for both the row colors and
 * the backdrop.
 */
@Preview
@Composable
private fun AlertActionRowPreview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        Column(
            modifier = Modifier.background(lightSandColors.surface).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A call with a custom label, so the title uses the display name and the number
            // appears as the detail line.
            AlertActionRow(
                action = AlertAction.Call("+15555550123", "Sample Contact · Emergency"),
                onOpen = {},
                onClear = {},
                label = "ON CALL",
            )
            // A link action, exercising LinkGlyph and the "opens in" detail with the
            // scheme-stripped URL.
            AlertActionRow(
                action = AlertAction.OpenLink(
                    "https://code.example/sample/project/",
                    kind = com.ralrazo.models.LinkKind.GITHUB,
                ),
                onOpen = {},
                onClear = {},
            )
            // The empty state: "Add Action" in the faint tone, the outlined square glyph and no ×
            // control.
            AlertActionRow(action = null, onOpen = {}, onClear = {})
        }
    }
}
