package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import obnotor.composeapp.generated.resources.list_checks
import obnotor.composeapp.generated.resources.Res
import com.ralrazo.localCalendarColors
import com.ralrazo.sharing.eventlink.SharedEvent
import org.jetbrains.compose.resources.painterResource

fun guestListSummary(shared: SharedEvent): String {
    // Only exactly one takes the singular form, so zero reads "0 people".
    fun count(n: Int, one: String, many: String): String = "$n ${if (n == 1) one else many}"

    val people = shared.invites.size
    // Counts places across every invite, ticketed or not, whatever the guest answered.
    val places = shared.invites.sumOf { it.places.size }
    // A ticketed invite counts once, plus each of its plus-ones who is going.
    val tickets = shared.invites.count { it.ticket && it.reference != null }
        .plus(
            shared.invites.filter { it.ticket && it.reference != null }
                .sumOf { inv -> inv.places.count { it.guest?.answer == "GOING" } }
        )
    // Example: two invites, one ticketed with a reference and three places of which two answered
    // "GOING", the other with none, gives "2 people, 3 plus-one places, 3 tickets".
    return listOf(
        count(people, "person", "people"),
        count(places, "plus-one place", "plus-one places"),
        count(tickets, "ticket", "tickets"),
    ).joinToString(", ")
}

@Composable
fun GuestListIcon() {
    val colors = localCalendarColors.current
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(colors.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription leaves this icon out of accessibility announcements.
        Icon(
            painterResource(Res.drawable.list_checks),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.accent,
        )
    }
}
