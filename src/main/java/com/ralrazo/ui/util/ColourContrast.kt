package com.ralrazo.ui.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.toColour

// Compose-colour forms of the contrast rules in ThemeColourTransformer: the WCAG ratio, and the
// least move towards black or white that reaches a minimum against a background.

// Text must stand out from its background at least this much (WCAG AA for body text).
private const val TextContrast: Double = 4.5

// An accent shape or icon must stand out at least this much (WCAG for graphics).
private const val AccentContrast: Double = 3.0

/** The WCAG contrast ratio between two colours, from 1 to 21; alpha is ignored. */
fun contrastRatio(first: Color, second: Color): Double =
    ThemeColourTransformer.contrastRatio(first.toColour(), second.toColour())

/**
 * This colour as text on [background]: unchanged when it already reaches the text contrast,
 * otherwise moved just far enough towards black or white. Alpha is kept.
 */
fun Color.readableOn(background: Color): Color =
    ThemeColourTransformer.withMinimumContrast(toColour(), background.toColour(), TextContrast)
        .asComposeColor()

/** [colour] as text on [background]; see [Color.readableOn]. */
@JvmName("readableOnBackground")
fun readableOn(colour: Color, background: Color): Color = colour.readableOn(background)

/**
 * This accent as a shape or icon on [page]: unchanged when it already reaches the graphics
 * contrast, otherwise moved just far enough towards black or white.
 */
fun Color.asAccentOn(page: Color): Color =
    ThemeColourTransformer.withMinimumContrast(toColour(), page.toColour(), AccentContrast)
        .asComposeColor()

/**
 * [ink] made readable on this fill as it shows over [page]; a translucent fill is composited
 * over the page first.
 */
fun Color.inkOn(page: Color, ink: Color): Color = ink.readableOn(compositeOver(page))

/** This colour moved [fraction] (0–1) of the way to [other]. */
fun Color.blendedWith(other: Color, fraction: Float): Color = lerp(this, other, fraction)

/** [colour] moved [fraction] (0–1) of the way to [other]. */
@JvmName("blendedWithColour")
fun blendedWith(colour: Color, other: Color, fraction: Float): Color = colour.blendedWith(other, fraction)

/** [colour] moved [fraction] (0–1) of the way to black; alpha is kept. */
fun darkened(colour: Color, fraction: Float): Color =
    lerp(colour, Color.Black.copy(alpha = colour.alpha), fraction)

/** Whether dark ink reads better on this colour than light ink. */
fun Color.isLight(): Boolean = toColour().isLight()
