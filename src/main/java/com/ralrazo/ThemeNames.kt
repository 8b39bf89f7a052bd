package com.ralrazo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.text.font.FontFamily

// Second names of the theme's palettes and locals, as screens write them. They sit in their own
// file because a top-level property's JVM getter takes its name from the property, so
// lightSandColors beside LightSandColors would both compile to getLightSandColors().

/** [LightSandColors] under the name many screens use. */
val lightSandColors: CalendarColors = LightSandColors

/** [DarkSandColors] under the name many screens use. */
val darkSandColors: CalendarColors = DarkSandColors

/** [LocalCalendarColors] under the name many screens use. */
val localCalendarColors = LocalCalendarColors

/** [LocalCalendarThemeMode] under the names other screens use. */
internal val localCalendarThemeMode = LocalCalendarThemeMode

internal val LocalColourTheme = LocalCalendarThemeMode

/** [LocalBodyFontFamily] under the names other screens use. */
val localBodyFontFamily: ProvidableCompositionLocal<FontFamily> = LocalBodyFontFamily

val LocalBodyFont: ProvidableCompositionLocal<FontFamily> = LocalBodyFontFamily

/** [LocalHeaderFontFamily] under the name other screens use. */
val localHeaderFontFamily: ProvidableCompositionLocal<FontFamily> = LocalHeaderFontFamily

/** [LocalMonoFontFamily] under the name other screens use. */
val localMonoFontFamily: ProvidableCompositionLocal<FontFamily> = LocalMonoFontFamily
