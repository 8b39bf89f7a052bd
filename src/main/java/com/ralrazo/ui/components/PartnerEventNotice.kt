package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventOwner
import com.ralrazo.sharing.OnYourCalendarStatus

/**
 * The read-only notice on a page that belongs to someone you share a calendar with: whose
 * [pageClass] ("event", "group") it is, that only they can change it, and where it stands on your
 * calendar when [status] is known.
 */
@Composable
fun PartnerEventNotice(
    member: EventOwner,
    status: OnYourCalendarStatus? = null,
    pageClass: String = "event",
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val standing = when (status) {
        OnYourCalendarStatus.OnIt -> "It's on your calendar."
        OnYourCalendarStatus.Hidden -> "You've hidden it from your calendar."
        OnYourCalendarStatus.Declined -> "You've declined it."
        OnYourCalendarStatus.NotPutThere, null -> null
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(colors.accentBg)
            .padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        Text(
            "${member.displayName}'s $pageClass",
            color = colors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = font,
        )
        Text(
            listOfNotNull("Only ${member.displayName} can change it.", standing).joinToString(" "),
            modifier = Modifier.padding(top = 2.dp),
            color = colors.muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontFamily = font,
        )
    }
}
