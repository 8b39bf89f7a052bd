package com.ralrazo.ui.util

import androidx.compose.ui.graphics.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ColourContrastTest {
    private val sand = Color(0xFFE8DCC5)

    @Test
    fun textIsMadeReadableAndAccentsNeedLessContrastThanText() {
        val paleAccent = Color(0xFFC8963E)
        val asText = readableOn(paleAccent, sand)
        assertTrue(contrastRatio(asText, sand) >= 4.5)
        val asAccent = paleAccent.asAccentOn(sand)
        assertTrue(contrastRatio(asAccent, sand) >= 3.0)
        // The accent rule asks for less, so it moves the colour less far from where it started.
        assertTrue(contrastRatio(asAccent, sand) < contrastRatio(asText, sand))
        // White ink on a pale fill turns dark; on a dark fill it stays white.
        assertTrue(!Color.White.readableOn(sand).isLight())
        assertEquals(Color.White, Color.White.readableOn(Color(0xFF1C1208)))
    }

    @Test
    fun inkOnATranslucentFillIsJudgedAgainstWhatShows() {
        // 22% accent over a light page shows pale, so white ink has to darken to read on it.
        val fill = Color(0xFF9C6B2E).copy(alpha = 0.22f)
        val ink = fill.inkOn(sand, Color.White)
        assertTrue(contrastRatio(ink, sand) >= 4.5)
        // A solid dark fill hides the page, so white ink stays as it is.
        assertEquals(Color.White, Color(0xFF1C1208).inkOn(sand, Color.White))
    }
}
