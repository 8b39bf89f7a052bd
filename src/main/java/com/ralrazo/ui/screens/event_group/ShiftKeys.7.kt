/*
 * Two private composables draw the text of a key: its name in bold, centred body font, and its
 * code in a larger monospaced font. Each keeps to one unwrapped line and ends in an ellipsis when
 * too long, so long labels cannot make a key taller.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily

@Composable
private fun KeyName(name: String, colour: Color) {
    // The 18sp line height and zero vertical padding keep the name's line box close to its 15sp
    // glyphs.
    Text(
        text = name, color = colour, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current, textAlign = TextAlign.Center,
        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp))
}

@Composable
private fun KeyCode(code: String, colour: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the padding is added after it, so the 4dp inset sits
    // inside whatever size or background the caller sets.
    Text(text = code, color = colour, fontSize = 18.sp, fontFamily = LocalMonoFontFamily.current,
        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 0.dp))
}
