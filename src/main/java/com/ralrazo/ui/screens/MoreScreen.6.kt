package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors

@Composable
private fun SectionTitle(text: String, inter: FontFamily) {
    val c = LocalCalendarColors.current
    Text(
        text = text.uppercase(),
        color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

private fun More_2__unreadCount(unread: State<Int>) = unread.value

@Composable
private fun More_3__rows(rows: @Composable ColumnScope.() -> Unit, scope: ColumnScope) { scope.rows() }

@Composable
private fun More_6__header(colors: CalendarColors, headerFont: FontFamily) {
    Column(
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(24.dp))
        Text("More", color = colors.text, fontSize = 38.sp, fontWeight = FontWeight.Bold,
            fontFamily = headerFont, textAlign = TextAlign.Center)
    }
}
