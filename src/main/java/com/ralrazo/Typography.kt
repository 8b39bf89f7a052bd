package com.ralrazo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.atkinson_hyperlegible_bold
import obnotor.composeapp.generated.resources.atkinson_hyperlegible_mono
import obnotor.composeapp.generated.resources.atkinson_hyperlegible_regular
import obnotor.composeapp.generated.resources.crimson_text_bold
import obnotor.composeapp.generated.resources.crimson_text_regular
import obnotor.composeapp.generated.resources.crimson_text_semibold
import obnotor.composeapp.generated.resources.inter_bold
import obnotor.composeapp.generated.resources.inter_regular
import obnotor.composeapp.generated.resources.literata_semibold
import org.jetbrains.compose.resources.Font

/**
 * Body font — Inter.
 */
val LocalBodyFontFamily: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { FontFamily.Default }

/**
 * Header font — Crimson Text.
 */
val LocalHeaderFontFamily: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { FontFamily.Serif }

/**
 * Title font — Literata SemiBold.
 */
val LocalTitleFontFamily: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { FontFamily.Serif }

/**
 * Monospace font — Atkinson Hyperlegible Mono.
 */
val LocalMonoFontFamily: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { FontFamily.Monospace }

/**
 * Body font family, Inter at normal and bold only; a request for any other weight is matched to
 * one of these two files. Composable because Compose resource fonts are loaded within composition.
 * LocalBodyFontFamily yields FontFamily.Default until a provider supplies this family.
 */
@Composable
fun rememberBodyFontFamily(): FontFamily = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_bold, FontWeight.Bold),
)

/**
 * Header font family — Crimson Text at bold, semibold and regular weights.
 */
@Composable
fun rememberHeaderFontFamily(): FontFamily = FontFamily(
    Font(Res.font.crimson_text_bold, FontWeight.Bold),
    Font(Res.font.crimson_text_semibold, FontWeight.SemiBold),
    Font(Res.font.crimson_text_regular, FontWeight.Normal),
)

/**
 * Title font family — Literata SemiBold only.
 */
@Composable
fun rememberTitleFontFamily(): FontFamily = FontFamily(
    Font(Res.font.literata_semibold, FontWeight.SemiBold),
)

/**
 * Monospace font family — Atkinson Hyperlegible Mono at regular + bold weights.
 *
 * Each Font carries an explicit `variationSettings = weight(N)` so the variable
 * font's weight axis is bound to the requested weight.
 */
@Composable
fun rememberMonoFontFamily(): FontFamily = FontFamily(
    Font(
        Res.font.atkinson_hyperlegible_mono,
        FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400)),
    ),
    Font(
        Res.font.atkinson_hyperlegible_mono,
        FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700)),
    ),
)

/**
 * Atkinson Hyperlegible body family (regular + bold, upright).
 */
@Composable
fun rememberAtkinsonHyperlegibleFontFamily(): FontFamily = FontFamily(
    Font(Res.font.atkinson_hyperlegible_regular, FontWeight.Normal),
    Font(Res.font.atkinson_hyperlegible_bold, FontWeight.Bold),
)

/**
 * The text sizes of the calendar's own type scale, smallest first. They set size and line
 * height only, so the font family comes from the surrounding locals.
 */
object CalendarText {
    val XS = TextStyle(fontSize = 11.sp, lineHeight = 14.sp)
    val M = TextStyle(fontSize = 14.sp, lineHeight = 19.sp)
}

/** The app's design tokens; [type] holds its named text styles. */
object SmartCal {
    val type = Type

    object Type {
        /** A shift's rota code (for example "E" or "N1"): short, bold and spaced out. */
        val shiftCode = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
    }
}
