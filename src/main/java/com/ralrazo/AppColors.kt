package com.ralrazo

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrazo.brand.BrandColors

/**
 * accentInk is not passed here, so the CalendarColors default applies.
 */
val LightSandColors = CalendarColors(
    bg = BrandColors.Light.bg,
    surface = BrandColors.Light.surface,
    surface2 = BrandColors.Light.surface2,
    border = BrandColors.Light.border,
    divider = BrandColors.Light.divider,
    text = BrandColors.Light.ink,
    muted = BrandColors.Light.muted,
    faint = BrandColors.Light.faint,
    accent = BrandColors.Light.accent,
    accentBg = BrandColors.Light.accentBg,
    danger = BrandColors.Light.danger,
    dstAlt = BrandColors.Light.tagHealth,
    statusOk = BrandColors.Light.tagHealth,
)

val DarkSandColors = CalendarColors(
    bg = BrandColors.Dark.bg,
    surface = BrandColors.Dark.surface,
    surface2 = BrandColors.Dark.surface2,
    border = BrandColors.Dark.border,
    divider = BrandColors.Dark.divider,
    text = BrandColors.Dark.ink,
    muted = BrandColors.Dark.muted,
    faint = BrandColors.Dark.faint,
    accent = BrandColors.Dark.accent,
    accentBg = BrandColors.Dark.accentBg,
    onAccent = BrandColors.Dark.accentInk,
    danger = BrandColors.Dark.danger,
    dstAlt = BrandColors.Dark.tagHealth,
    statusOk = BrandColors.Dark.tagHealth,
)

/**
 * Falls back to the light palette when no provider is present. Being static, a change of provided
 * value recomposes the whole provided subtree, which suits a theme that rarely changes.
 */
val LocalCalendarColors = staticCompositionLocalOf { LightSandColors }
