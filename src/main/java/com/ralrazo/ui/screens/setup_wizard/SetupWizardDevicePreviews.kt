/*
 * Previews the setup wizard's tags step on a fixed phone-sized canvas with text scaled to double
 * size, to check layout under large fonts. The preview function passes the step body to
 * WizardChrome. WizardChrome overrides the colour and density locals, then stacks header, content
 * and footer in a column.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.screens.setup_wizard.components.ContentEdgeShadow
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import com.ralrazo.ui.screens.setup_wizard.components.FooterAction
import com.ralrazo.ui.screens.setup_wizard.components.SetupFooter
import com.ralrazo.ui.screens.setup_wizard.components.SetupHeader

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Device-sized previews of the setup wizard, rendered at a fixed DP size
 * and an enlarged font scale.
 */

private const val PREVIEW_W = 411; private const val PREVIEW_H = 683
private const val PREVIEW_BUTTONS_IN_FOOTER = true

/**
 * Only the font scale changes: 2.0f draws text at twice the device default, while layout sizes in
 * dp stay the same.
 */
private const val PREVIEW_FONT_SCALE = 2.0f

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5,
         widthDp = PREVIEW_W, heightDp = PREVIEW_H)
@Composable
private fun StepTags_Device_Preview() = WizardChrome(
    3,
    PREVIEW_FONT_SCALE,
    primaryAction = FooterAction("Continue", {}),
) {
    // Each default tag starts on or off by its defaultOn flag, keyed by name. Inline buttons are
    // off here, and the footer shows Continue instead.
    StepTags(
        lightSandColors, FontFamily.Default, FontFamily.Serif,
        DEFAULT_TAGS.associate { it.name to it.defaultOn }, emptyList(),
        {}, {}, {}, {}, inlineButtons = false,
    )
}

/** Full wizard chrome (header, weighted content area, footer) for [step],
 *  rendered with the light sand colors and the given [fontScale]. */
@Composable
private fun WizardChrome(
    step: Int,
    fontScale: Float,
    primaryAction: FooterAction? = null,
    secondaryAction: FooterAction? = null,
    stepContent: @Composable () -> Unit
) {
    val c = lightSandColors
    // The current density is read before it is overridden, so the screen density stays as it is
    // and only fontScale changes.
    val base = LocalDensity.current
    CompositionLocalProvider(
        LocalCalendarColors provides c,
        LocalDensity provides Density(density = base.density, fontScale = fontScale),
    ) {
        Column(
            Modifier.fillMaxSize().background(c.bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SetupHeader(step, c, FontFamily.Default)
            // The weight gives the content box whatever height the header and footer leave, so the
            // footer stays at the bottom.
            Box(Modifier.weight(1f)) {
                stepContent()
                // The shadow is drawn after the step content, so the Box layers it over that
                // content.
                ContentEdgeShadow(c)
            }
            // The empty lambda turns this footer callback into a no-op in the preview.
            SetupFooter(step, c, FontFamily.Default, {}, primaryAction, secondaryAction)
        }
    }
}
