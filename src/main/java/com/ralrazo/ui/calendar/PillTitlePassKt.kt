package com.ralrazo.ui.calendar

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.ui.calendar.title.TitleFitter
import com.ralrazo.ui.components.eventTitleWords

/** The title size before any shrinking. */
const val PillTitleBaseSp = 10f

/** The floor a title shrinks to before a pill grows. */
const val PillTitleFloorSp = 8f

/** Every growable edge moves in this increment. */
const val PillEdgeStepDp = 4

/**
 * This is the default column count for pillTitlePass; the pass keeps Columns - 1 boundaries
 * between adjacent columns.
 */
private const val Columns = 7

/** A pill's title style: bold, with a line height equal to its size. */
@Composable
fun pillTitleStyle(fontFamily: FontFamily, size: TextUnit): TextStyle =
    LocalTextStyle.current.merge(
        TextStyle(fontSize = size, fontWeight = FontWeight.Bold, fontFamily = fontFamily, lineHeight = size)
    )

/** Wire the title pass to a measurer: words are measured in [style] at the size being tried. */
fun pillTitlePass(
    measurer: TextMeasurer,
    style: TextStyle,
    scale: Float,
    cellWidthPx: Int,
    density: Density,
    siblings: Collection<String>,
    columns: Int = Columns,
    baseSp: Float = PillTitleBaseSp,
    floorSp: Float = PillTitleFloorSp,
): PillTitlePass = PillTitlePass(
    fitter = TitleFitter(
        ruler = { word, sp ->
            measurer.measure(word, style.copy(fontSize = sp.sp)).size.width.toFloat()
        },
        baseSp = baseSp * scale,
        floorSp = floorSp * scale,
    ),
    cellWidthPx = cellWidthPx,
    edgeStepPx = with(density) { PillEdgeStepDp.dp.roundToPx() },
    startInsetPx = with(density) { endInset.roundToPx() },
    endPaddingPx = with(density) { pillTextEndPadding.roundToPx() },
    siblings = siblings,
    wordsOf = { occurrence -> eventTitleWords(occurrence.title, occurrence.qualifier) },
    columns = columns,
)
