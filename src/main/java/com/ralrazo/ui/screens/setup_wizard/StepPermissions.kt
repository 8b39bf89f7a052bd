/*
 * Renders the permissions step of a setup wizard as a scrollable column of tappable permission
 * rows, each showing whether its permission is granted and calling a request callback when tapped.
 * StepPermissions keeps no state of its own: the grant flags come from the caller and taps go back
 * out through the callbacks. A row therefore switches to its granted look only after the caller
 * recomposes with a new flag. The overlay row and the subtitle wording both depend on whether an
 * overlay callback is passed. PermissionRow animates its border and pill colours between the
 * granted and ungranted styles.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.message_2

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle
import com.ralrazo.ui.screens.setup_wizard.components.TEAL

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * overlayGranted is read only when onRequestOverlay is non-null. The default scrollState is
 * remembered here, so a caller that needs to read or drive the scroll position must pass its own.
 */
@Composable
fun StepPermissions(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    notificationsGranted: Boolean,
    alarmsGranted: Boolean,
    onRequestNotifications: () -> Unit,
    onRequestAlarms: () -> Unit,
    onRequestOverlay: (() -> Unit)? = null,
    overlayGranted: Boolean = false,
    onContinue: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp)
    ) {
        StepIcon(Res.drawable.bell, colors)
        StepHeading("Stay On ", "Time", "", colors, headerFont)
        // The permission count in this sentence matches the rows below: two when there is no
        // overlay callback, three when there is.
        StepSubtitle(
            if (onRequestOverlay == null) "Calendite needs two permissions to alert you when events begin."
            else "Calendite needs three permissions to alert you when events begin.",
            colors, inter,
        )
        Spacer(Modifier.height(18.dp))

        PermissionRow(Res.drawable.message_2, "Notifications", "Gentle reminders for events",
            notificationsGranted, onRequestNotifications, colors, inter)
        Spacer(Modifier.height(10.dp))
        PermissionRow(Res.drawable.alarm, "Alarms & Reminders", "Exact-time alerts that ring",
            alarmsGranted, onRequestAlarms, colors, inter)
        // A null onRequestOverlay acts as the switch that hides this row, so callers turn the
        // overlay request off by leaving the callback out.
        if (onRequestOverlay != null) {
            Spacer(Modifier.height(10.dp))
            PermissionRow(Res.drawable.alarm, "Show Alarms Over Apps",
                "Lets an alarm appear while you're using your phone",
                overlayGranted, onRequestOverlay, colors, inter)
        }

        // When this is false, nothing in this composable calls onContinue, so the caller must
        // provide its own way to move on.
        if (inlineButtons) {
            PrimaryButton(label = "Continue", colors = colors, inter = inter,
                onClick = onContinue)
        }
    }
}

@Composable
private fun PermissionRow(
    icon: DrawableResource,
    title: String,
    subtitle: String,
    granted: Boolean,
    onClick: () -> Unit,
    colors: CalendarColors,
    inter: FontFamily,
) {
    // Both colours fade over 200 ms; when granted flips to true, the border moves from
    // colors.border to TEAL and the pill moves from colors.accent to TEAL.
    val borderColor by animateColorAsState(
        if (granted) TEAL else colors.border,
        tween(200), label = "permBorder",
    )
    val pillBg by animateColorAsState(
        if (granted) TEAL else colors.accent,
        tween(200), label = "pillBg",
    )
    // The whole row is the tap target, not just the pill. It stays clickable after the permission
    // is granted, so onClick can fire again for a permission that is already allowed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text next to it already names the
        // permission.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            colorFilter = ColorFilter.tint(colors.accent),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the leftover width, which keeps the pill pinned to
        // the right edge even when the subtitle is long.
        Column(Modifier.weight(1f)) {
            Text(text = title, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
            Text(text = subtitle, color = colors.muted, fontSize = 12.sp, fontFamily = inter,
                lineHeight = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(pillBg)
                .padding(horizontal = 14.dp, vertical = 5.dp)
        ) {
            // The label uses the surface colour, so it contrasts with both the TEAL and accent
            // pill backgrounds.
            Text(
                text = if (granted) "Allowed" else "Allow",
                color = colors.surface, fontSize = 12.sp,
                fontWeight = FontWeight.Medium, fontFamily = inter,
            )
        }
    }
}

/**
 * The preview shows one granted and one pending permission. It passes no overlay callback, so only
 * two rows appear and overlayGranted has no effect.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepPermissions_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepPermissions(
            colors = LightSandColors,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            notificationsGranted = true,
            alarmsGranted = false,
            onRequestNotifications = {},
            onRequestAlarms = {},
            overlayGranted = false,
            onContinue = {},
        )
    }
}
