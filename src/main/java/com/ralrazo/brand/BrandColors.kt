/*
 * Holds fixed Compose colors for two themes as nested objects with matching property names, so
 * theme code can pick either set and read the same fields; every value is a constant, with no
 * shared state or call order.
 */
package com.ralrazo.brand

import androidx.compose.ui.graphics.Color

/** The design's palette as raw ARGB literals, split into light and dark themes. */
internal object BrandColors {

    /**
     * Light-theme set; each name here has a same-named counterpart in Dark, so adding a color
     * means adding it to both.
     */
    object Light {
        val bg = Color(0xFFE8DCC5)
        val surface = Color(0xFFF2E9D6)
        val surface2 = Color(0xFFDDD0B5)
        val border = Color(0xFFC8B898)
        val divider = Color(0xFFD4C5A8)
        val ink = Color(0xFF2C1F0E)
        val muted = Color(0xFF8A7255)
        val faint = Color(0xFFB8A888)
        val accent = Color(0xFF9C6B2E)
        val accentInk = Color(0xFFFDF6E7)
        // accent @ 13% alpha
        val accentBg = Color(0x229C6B2E.toInt())
        val danger = Color(0xFFB4483A)
        /**
         * One color per tag kind; both themes define all five.
         */
        val tagWork = Color(0xFFB45309)
        val tagHealth = Color(0xFF0F766E)
        val tagPersonal = Color(0xFF1D4ED8)
        val tagSocial = Color(0xFF9D174D)
        val tagOther = Color(0xFF6D28D9)
    }

    /**
     * Dark-theme set, read the same way as Light.
     */
    object Dark {
        val bg = Color(0xFF1C1208)
        val surface = Color(0xFF251808)
        val surface2 = Color(0xFF2E1E0C)
        val border = Color(0xFF4D3418)
        val divider = Color(0xFF3A2910)
        val ink = Color(0xFFF0E4CE)
        val muted = Color(0xFFAB8B5E)
        val faint = Color(0xFF725A3A)
        val accent = Color(0xFFC8963E)
        val accentInk = Color(0xFF1C1509)
        // accent @ 13% alpha
        val accentBg = Color(0x22C8963E.toInt())
        val danger = Color(0xFFD97462)
        val tagWork = Color(0xFFF5A623)
        val tagHealth = Color(0xFF2DD4BF)
        val tagPersonal = Color(0xFF7EB8F7)
        val tagSocial = Color(0xFFF9A8D4)
        val tagOther = Color(0xFFC4B5FD)
    }
}
