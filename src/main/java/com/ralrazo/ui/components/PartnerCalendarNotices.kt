package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.LocalMemberNames

/**
 * One line for each partner whose calendar [event] is put on, so the page says whose calendars it
 * also shows on. Members without a known name are left out; with nobody to name nothing is shown.
 */
@Composable
fun PartnerCalendarNotices(event: EventSeries, modifier: Modifier = Modifier) {
    val names = LocalMemberNames.current
    val shownOn = event.onCalendarOf.mapNotNull { names[it] }.sorted()
    if (shownOn.isEmpty()) return
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (name in shownOn) {
            Text("Also on $name's calendar.", color = colors.muted, fontSize = 12.sp, fontFamily = font)
        }
    }
}
