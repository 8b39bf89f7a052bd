/*
 * Draws a screen's centred title bar over a hairline divider, with the text colour taken from the
 * theme and the font passed in by the caller.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors

/** A screen's title bar: [title] centred in [inter], over a hairline divider. */
@Composable
fun TopBar(title: String, inter: FontFamily, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Column(modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = colors.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
    }
}
