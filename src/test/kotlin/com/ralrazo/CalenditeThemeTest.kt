/*
 * Checks that CalenditeTheme with darkTheme set to true exposes the dark sand palette, the dark
 * theme mode and non-default body fonts through its composition locals. It also checks that the
 * shared ThemeColourTransformer active theme is set to dark.
 */
package com.ralrazo

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

@OptIn(ExperimentalTestApi::class)
class CalenditeThemeTest {
    @Test
    fun darkThemeProvidesTheDarkPaletteModeAndTheBundledFonts() = runComposeUiTest {
        // These are filled inside setContent, so the assertions after composition can read what
        // the locals held.
        var colors: CalendarColors? = null
        var mode: ThemeColourTransformer.Theme? = null
        var body: FontFamily? = null
        setContent {
            CalenditeTheme(darkTheme = true) {
                colors = LocalCalendarColors.current
                mode = LocalCalendarThemeMode.current
                body = LocalBodyFontFamily.current
                // The text uses the header font, so finding this node shows the themed content
                // composed with that local available.
                Text("Tuesday", fontFamily = LocalHeaderFontFamily.current)
            }
        }
        onNodeWithText("Tuesday").assertExists()
        assertEquals(DarkSandColors, colors)
        assertEquals(ThemeColourTransformer.Theme.DARK, mode)
        assertEquals(ThemeColourTransformer.Theme.DARK, ThemeColourTransformer.activeTheme.value)
        // The body font must differ from FontFamily.Default, which shows a bundled family was
        // supplied.
        assertNotEquals(FontFamily.Default, body)
    }
}
