package com.ralrazo.ui.adaptive

import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowTierTest {
    @Test
    fun tierFollowsWidthExceptForShortLandscapeWindows() {
        assertEquals(WindowTier.Expanded, windowTierFor(900.dp, 700.dp))
        assertEquals(WindowTier.Medium, windowTierFor(700.dp, 900.dp))
        assertEquals(WindowTier.Compact, windowTierFor(599.dp, 900.dp))
        // A rotated phone: wide but shorter than a tablet, so it stays Compact and the month
        // grid is transposed.
        assertEquals(WindowTier.Compact, windowTierFor(900.dp, 400.dp))
        assertTrue(transposedMonth(900.dp, 400.dp))
        assertFalse(transposedMonth(900.dp, 700.dp))
        // A square window is not landscape.
        assertFalse(tabletLandscape(700.dp, 700.dp))
        assertTrue(tabletLandscape(1000.dp, 700.dp))
    }
}
