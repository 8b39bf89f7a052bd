/*
 * Renders the setup-wizard step where the user picks a country or region from a dropdown. The
 * selection is hoisted: the current value comes in through selectedRegion and each pick goes back
 * out through onSelectRegion, so the composable keeps no selection state of its own. The column
 * scrolls with either a caller-supplied or a remembered ScrollState. The Continue button is drawn
 * only when inlineButtons is true, so a host can place its own buttons instead.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.map_pin

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.components.inputs.DropdownField
import com.ralrazo.ui.components.inputs.DropdownOption
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.REGIONS
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle
import com.ralrazo.ui.screens.setup_wizard.components.regionLabel

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Built once at file level rather than on every recomposition, pairing each REGIONS entry, used as
 * the value, with its regionLabel text, used for display.
 */
private val regionOptions = REGIONS.map { DropdownOption(it, regionLabel(it)) }

@Composable
fun StepCountry(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    selectedRegion: String,
    onSelectRegion: (String) -> Unit,
    onContinue: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState()
) {
    // verticalScroll is applied before padding, so the padding sits inside the scrolling content
    // and scrolls with it rather than staying fixed around the viewport.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 22.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StepIcon(Res.drawable.map_pin, colors)
        StepHeading("Where Are\nYou ", "Based", "?", colors, headerFont)
        StepSubtitle("Sets the right bank-holiday dates for your rules.", colors, inter)
        Spacer(modifier = Modifier.height(18.dp))
        DropdownField(
            "COUNTRY",
            regionOptions,
            selectedRegion,
            onSelectRegion
        )
        // When this is false, nothing on this step calls onContinue, so the caller must offer its
        // own way to move on.
        if (inlineButtons) {
            PrimaryButton("Continue", colors, inter, onClick = onContinue)
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepCountry_Preview() {
    // The preview provides LightSandColors and then reads it back through
    // LocalCalendarColors.current, so the colors parameter and the composition local hold the same
    // scheme.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepCountry(
            colors = LocalCalendarColors.current,
            inter = FontFamily.SansSerif,
            headerFont = FontFamily.SansSerif,
            selectedRegion = "NONE",
            onSelectRegion = {},
            onContinue = {}
        )
    }
}
