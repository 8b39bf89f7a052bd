package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily

data class CouldAppear(val sample: CouldAppearSample, val where: String, val what: String)

sealed interface CouldAppearSample {
    data class Words(val text: String) : CouldAppearSample
    data class Chip(val text: String) : CouldAppearSample
}

// items that could appear, each with a sample, where it would sit and what it is
@Composable
private fun CouldAppearPanel(items: List<CouldAppear>, colors: CalendarColors) {
    val body = LocalBodyFontFamily.current
    // The first padding is the outer margin and the last is inner spacing inside the border. Clip
    // comes before background so the fill follows the 16dp rounded corners.
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.5.dp, colors.accent, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "NOT ON SCREEN NOW \u00B7 WHERE IT WOULD BE",
            color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            fontFamily = body, letterSpacing = 0.12.em,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        // A divider is drawn only before the second and later items, so none sits above the first.
        // An empty list shows just the header.
        items.forEachIndexed { index, item ->
            if (index > 0) Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.divider)
            )
            Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                Letter(letterFor(index), colors, body)
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The interface is sealed, so this when has no else branch, and a new
                        // sample type fails to compile until it gets its own branch here.
                        when (val s = item.sample) {
                            is CouldAppearSample.Chip -> Text(
                                s.text,
                                color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                fontFamily = body, letterSpacing = 0.5.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(colors.danger)
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )

                            is CouldAppearSample.Words -> Text(
                                s.text,
                                color = colors.text, fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold, fontFamily = body
                            )
                        }
                        // The leading space separates the place from the sample, since both sit in
                        // one Row.
                        Text(
                            " ${item.where}", color = colors.muted,
                            fontSize = 12.5.sp, fontFamily = body,
                        )
                    }
                    Text(
                        item.what,
                        color = colors.text, fontSize = 12.5.sp,
                        fontFamily = body, lineHeight = 17.sp
                    )
                }
            }
        }
    }
}

/**
 * The letter wraps every 26 items, so index 26 shows A again and 27 shows B, and a badge can
 * repeat in long lists. Indexes here come from forEachIndexed, so they are never negative.
 */
private fun letterFor(index: Int): String =
    "${('A' + index % 26)}"

@Composable
private fun Letter(letter: String, colors: CalendarColors, body: FontFamily) {
    // RoundedCornerShape(50) means 50 percent corners, which turns the 18dp square into a circle.
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(RoundedCornerShape(50))
            .background(colors.accent),
        contentAlignment = Alignment.Center
    ) {
        Text(
            letter,
            color = colors.accentOn,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body
        )
    }
}
