/*
 * Keeps one shared composable that shows the ADDRESS section label inside an animated-visibility
 * block.
 */
package com.ralrazo.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.ralrazo.ui.screens.base_event.SectionLabel

object `ComposableSingletons$LocationSheetKt` {
    internal val addressLabel: @Composable AnimatedVisibilityScope.() -> Unit = {
        SectionLabel("ADDRESS")
    }
}
