package com.ralrazo.datasource

import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer

fun feedColourPair(picked: Colour, theme: ThemeColourTransformer.Theme): ColourLightDark {
    return ColourLightDark(picked, theme)
}

val DefaultFeedColour = Colour(156, 107, 46)

/**
 * Starts from the saved variant matching the active [theme], falling back to the
 * light variant and then to [DefaultFeedColour].
 */
fun feedPickerStartColour(source: FeedDataSource?, theme: ThemeColourTransformer.Theme): Colour {
    if (source == null) return DefaultFeedColour
    val savedHex = when (theme) {
        ThemeColourTransformer.Theme.LIGHT -> source.lightColourHex
        ThemeColourTransformer.Theme.DARK -> source.darkColourHex
    }
    // If this theme's saved hex doesn't parse, the light variant is tried next, so a bad dark
    // value still keeps the feed's light colour.
    return Colour.fromHex(savedHex)
        ?: Colour.fromHex(source.lightColourHex)
        ?: DefaultFeedColour
}
