/*
 * Shows a scrollable screen for picking the user's country from a dropdown of region codes.
 * CountrySettingsScreen reads colours and fonts from composition locals and the current region
 * from CalendarState. It then hands them, with two callbacks, to the stateless
 * CountrySettingsContent. Choosing an entry sends the region code to state.changeRegion, and back
 * sets the current tab to Tab.More. The preview renders the same content without any
 * CalendarState.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.Tab
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.inputs.DropdownField
import com.ralrazo.ui.components.inputs.DropdownOption
import com.ralrazo.ui.screens.setup_wizard.components.REGIONS
import com.ralrazo.ui.screens.setup_wizard.components.regionLabel
import org.jetbrains.compose.ui.tooling.preview.Preview

// Dropdown entries for every supported region code, labelled for display.
private val regionOptions = REGIONS.map { apiCode ->
    DropdownOption(apiCode, regionLabel(apiCode))
}

/**
 * Binds app state to the content. The theme values are read here, during composition, so they
 * follow whatever providers enclose this screen.
 */
@Composable
fun CountrySettingsScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // The screen keeps no region of its own: the dropdown shows state.selectedRegion as read in
    // this composition, and every selection goes through changeRegion.
    CountrySettingsContent(
        colors = colors,
        inter = inter,
        headerFont = headerFont,
        selectedRegion = state.selectedRegion,
        onSelectRegion = { apiCode ->
            state.changeRegion(apiCode)
        },
        onBack = { state.currentTab = Tab.More },
    )
}

/**
 * All inputs arrive as parameters, so this can be composed with fixed values and no-op callbacks,
 * as the preview does.
 */
@Composable
internal fun CountrySettingsContent(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    selectedRegion: String,
    onSelectRegion: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Padding comes after verticalScroll, so the 24 dp inset applies to the scrolled content while
    // the scroll area spans the full width.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HelpScreenTopic("screen.country")
        MoreScreenHeader("Country", onBack)
        Spacer(Modifier.height(28.dp))

        Text(
            "YOUR REGION",
            color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            fontFamily = inter, letterSpacing = 0.8.sp,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )

        // regionOptions is a top-level list built once when the file loads, so recompositions
        // reuse the same options.
        DropdownField(
            "COUNTRY",
            regionOptions,
            selectedRegion,
            onSelectRegion,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            "Changing your country will set up the appropriate holiday data sources for your region.",
            color = colors.muted, fontSize = 13.sp,
            fontFamily = inter,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Only the colours local is overridden here; both font locals keep their defaults. REGIONS.first()
 * throws NoSuchElementException if REGIONS is empty.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun CountrySettingsScreen_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        CountrySettingsContent(
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
            headerFont = LocalHeaderFontFamily.current,
            selectedRegion = REGIONS.first(),
            onSelectRegion = {},
            onBack = {},
        )
    }
}
