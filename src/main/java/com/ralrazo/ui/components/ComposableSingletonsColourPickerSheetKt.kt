@file:Suppress("unused")

package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer

/**
 * Holds one shared preview lambda; the !! makes it throw if fromHex returns null for the fixed
 * hex.
 */
internal object `ComposableSingletons$ColourPickerSheetKt` {

    // Preview content: a fixed colour in the light theme with no-op callbacks.
    internal val colourPickerSheetPreview: @Composable () -> Unit = {
        ColourPickerSheet(
            Colour.fromHex("#9C6B2E")!!,
            {},
            ThemeColourTransformer.Theme.LIGHT,
            {}
        )
    }
}
