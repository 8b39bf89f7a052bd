/*
 * Tests the colour helpers. ColourLightDark keeps the colour picked in one theme and derives the
 * other theme's colour with at least 3:1 contrast against that theme's background, adjusting only
 * as far as needed. Further tests cover contrastRatio and withMinimumContrast, reading and writing
 * hex, and round-trips through HSV.
 */
package com.ralrazo.ui.colours

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ThemeColourTransformerTest {
    @Test
    fun aColourPickedInOneThemeReadsOnTheOtherThemesGround() {
        val navy = Colour(20, 30, 90)
        val pair = ColourLightDark(navy, ThemeColourTransformer.Theme.LIGHT)
        assertEquals(navy, pair.colourForTheme(ThemeColourTransformer.Theme.LIGHT))
        val dark = pair.colourForTheme(ThemeColourTransformer.Theme.DARK)
        // Navy picked on the light ground is adjusted for the dark ground until it reaches 3:1.
        assertTrue(ThemeColourTransformer.contrastRatio(dark, ThemeColourTransformer.darkBackground) >= 3.0)
        // Only as far as needed: a step back towards the original falls short.
        assertTrue(ThemeColourTransformer.contrastRatio(dark.makeDarker(0.1), ThemeColourTransformer.darkBackground) < 3.0)

        val pale = Colour(250, 240, 200)
        // Here the picked colour is kept as the dark colour, and the light one is derived.
        val fromDark = ColourLightDark(pale, ThemeColourTransformer.Theme.DARK)
        assertEquals(pale, fromDark.darkColour)
        assertTrue(ThemeColourTransformer.contrastRatio(fromDark.lightColour, ThemeColourTransformer.lightBackground) >= 3.0)
    }

    @Test
    fun contrastIsUnchangedWhenAlreadyEnoughAndCappedAtBlackOrWhite() {
        val black = Colour(0, 0, 0)
        // White against black gives the highest ratio: (1 + 0.05) / (0 + 0.05) = 21.
        assertEquals(21.0, ThemeColourTransformer.contrastRatio(black, Colour(255, 255, 255)), 1e-9)
        // Black already exceeds 4.5:1 on the light background, so it comes back unchanged.
        assertEquals(black, ThemeColourTransformer.withMinimumContrast(black, ThemeColourTransformer.lightBackground, 4.5))
        // No colour reaches 30:1, so the end of the blend is returned.
        assertEquals(Colour(255, 255, 255), ThemeColourTransformer.withMinimumContrast(Colour(90, 90, 90), black, 30.0))
    }

    @Test
    fun hexReadsBackWhatItWritesAndRejectsOtherText() {
        val colour = Colour(156, 107, 46, 34)
        // Channels in hex: 156 is 9C, 107 is 6B, 46 is 2E, and alpha 34 is 22, written last.
        assertEquals("#9C6B2E22", colour.hex)
        assertEquals(colour, Colour.fromHex(colour.hex))
        // The # is optional, lower case is read, and six digits give the same colour as the
        // three-channel constructor.
        assertEquals(Colour(156, 107, 46), Colour.fromHex("9c6b2e"))
        // The Int form puts alpha in the top byte, 0x22, ahead of red, green and blue.
        assertEquals(Colour.fromHex(0x229C6B2E), colour)
        // Five digits or a non-hex character give null.
        assertNull(Colour.fromHex("#12345"))
        assertNull(Colour.fromHex("#GG0000"))
    }

    @Test
    fun hsvRoundTripsThroughFromHsv() {
        // Includes a grey, whose saturation is 0, and each colour must come back exactly.
        for (colour in listOf(Colour(255, 0, 0), Colour(18, 200, 99), Colour(40, 60, 250), Colour(128, 128, 128))) {
            val hsv = colour.hsv
            assertEquals(colour, Colour.fromHsv(hsv.hue.toFloat(), hsv.saturation.toFloat(), hsv.value.toFloat()))
        }
        assertTrue(Colour(250, 240, 200).isLight())
        assertTrue(!Colour(20, 30, 90).isLight())
    }
}
