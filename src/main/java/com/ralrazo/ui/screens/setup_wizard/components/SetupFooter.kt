package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.arrow_left
import obnotor.composeapp.generated.resources.calendite_logo

import com.ralrazo.CalendarColors
import com.ralrazo.help.HelpButton
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.painterResource

/**
 * Setup wizard footer.
 *
 * Two modes:
 *
 * 1. **Logo footer** — no `primaryAction` given. Back pill on the left (after
 *    step 0), Calendite logo and help on the right.
 *
 * 2. **Stacked-action footer** — `primaryAction` given. Primary button on top;
 *    below it the back pill on the left (after step 0), with the optional ghost
 *    action and the help button on the right. On step 0 the ghost action is
 *    centered and the help button docks at the end.
 */
@Composable
fun SetupFooter(
    currentStep: Int,
    colors: CalendarColors,
    inter: FontFamily,
    onBack: () -> Unit,
    primaryAction: FooterAction? = null,
    secondaryAction: FooterAction? = null,
    primaryEnabled: Boolean = true,
) {
    // Only primaryAction picks the mode. Without it, secondaryAction and primaryEnabled are
    // ignored.
    if (primaryAction != null) {
        StackedActionFooter(
            currentStep = currentStep, colors = colors, inter = inter,
            onBack = onBack, primary = primaryAction, secondary = secondaryAction,
            primaryEnabled = primaryEnabled,
        )
    } else {
        LogoFooter(currentStep = currentStep, colors = colors, inter = inter, onBack = onBack)
    }
}

/** Vertical gap between the rows of the stacked-action footer. */
private val ROW_GAP = 14.dp

/**
 * Primary button on its own row, then a second row whose layout depends on whether Back is shown.
 */
@Composable
private fun StackedActionFooter(
    currentStep: Int,
    colors: CalendarColors,
    inter: FontFamily,
    onBack: () -> Unit,
    primary: FooterAction,
    secondary: FooterAction?,
    primaryEnabled: Boolean = true,
) {
    // Modifier order matters here. The navigation-bar inset is applied first, then 18dp on each
    // side, then the second padding adds only 10dp above and 14dp below, inside the inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(ROW_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Primary action button.
        PrimaryButton(
            label = primary.label,
            colors = colors, inter = inter,
            0.dp,
            enabled = primaryEnabled,
            onClick = primary.onClick,
        )

        // Any step at or below 0 gets the no-Back layout.
        if (currentStep > 0) {
            // Back pill on the left; the optional ghost action and help on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackPill(colors = colors, inter = inter, onBack = onBack)
                Spacer(Modifier.weight(1f))
                // The weighted Spacer above pushes the ghost action and help to the right edge.
                // With no secondary action, help sits alone at the end.
                if (secondary != null) GhostAction(secondary, colors, inter)
                HelpButton()
            }
        } else {
            // Step 0 has no Back: the ghost action is centered and help docks at the end.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Box children overlap rather than flow. The ghost action centers on the full
                // width, and help aligns to the end independently.
                if (secondary != null) GhostAction(secondary, colors, inter)
                HelpButton(Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

/** A low-emphasis text action with a rounded click area. */
@Composable
private fun GhostAction(action: FooterAction, colors: CalendarColors, inter: FontFamily) {
    // Clipping before clickable keeps the ripple inside the rounded shape. Padding after clickable
    // makes the padded area part of the touch target.
    Text(
        text = action.label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = action.onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = inter,
    )
}

/**
 * Single row with no primary action: the optional Back pill on the left, the tinted logo and help
 * on the right.
 */
@Composable
private fun LogoFooter(
    currentStep: Int,
    colors: CalendarColors,
    inter: FontFamily,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (currentStep > 0) {
            BackPill(colors = colors, inter = inter, onBack = onBack)
        }
        // This weighted Spacer keeps the logo and help pinned right whether or not the Back pill
        // is shown.
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(Res.drawable.calendite_logo),
            contentDescription = "Calendite",
            modifier = Modifier.height(16.dp),
            colorFilter = ColorFilter.tint(colors.faint),
        )
        Spacer(Modifier.width(6.dp))
        HelpButton()
    }
}

/** Outlined Back pill with an arrow and label. */
@Composable
private fun BackPill(
    colors: CalendarColors,
    inter: FontFamily,
    onBack: () -> Unit,
) {
    // Clipping, background and border all use the same 20dp shape so they line up. Clickable comes
    // before padding, so the whole pill, padding included, responds to taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.surface2)
            .border(1.dp, colors.border, RoundedCornerShape(20.dp))
            .clickable(onClick = onBack)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(Res.drawable.arrow_left),
            // Decorative — "Back" beside it already tells the story.
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            colorFilter = ColorFilter.tint(colors.accent),
        )
        Text(
            "Back", color = colors.accent, fontSize = 13.sp,
            fontWeight = FontWeight.Medium, fontFamily = inter,
        )
    }
}
