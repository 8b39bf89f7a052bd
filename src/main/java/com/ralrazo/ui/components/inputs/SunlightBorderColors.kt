package com.ralrazo.ui.components.inputs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces

/**
 * The two endpoints of the rim gradient: black and white.
 */
internal object SunlightBorderColors {
    val Dark: Color = Color.Black
    val Light: Color = Color.White

    /**
     * Interpolates between [Dark] and [Light] in linear RGB and returns the result
     * in sRGB.
     *
     * [light] runs 0 (all [Dark]) to 1 (all [Light]) and is clamped to that range.
     */
    fun at(light: Float): Color {
        val clamped = light.coerceIn(0f, 1f)
        // Blending in linear RGB gives a perceptually brighter middle: light 0.5 gives linear 0.5,
        // about 0.735 in sRGB.
        val dark = Dark.convert(ColorSpaces.LinearSrgb)
        val bright = Light.convert(ColorSpaces.LinearSrgb)
        return Color(
            red = dark.red + (bright.red - dark.red) * clamped,
            green = dark.green + (bright.green - dark.green) * clamped,
            blue = dark.blue + (bright.blue - dark.blue) * clamped,
            colorSpace = ColorSpaces.LinearSrgb,
        ).convert(ColorSpaces.Srgb)
    }
}
