package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.DarkSandColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.sharing.storage.SharingStores
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.layeredencryption.platformCryptoProvider

/**
 * What to say about this phone having been taken off a shared calendar: the names of the
 * people it was shared with, and whether we are [waiting] for their phones.
 */
data class RemovedPhoneNotice(
    val names: List<String>,
    val waiting: Boolean,
)

// Alerts a phone that was taken off the shared calendar after about six
// months without syncing.

// Returns the removal to announce, or null when the store can't be opened,
// there is no recorded removal, or its notice has already been seen. The
// names are those of members who aren't co-devices, falling back to the
// partner's name.
fun relayRemovalToAnnounce(): RemovalAnnouncement? {
    // Any failure to open the store means there is nothing to announce, rather than an error
    // reaching the caller.
    val store = runCatching { SharingStores.people(platformCryptoProvider()) }.getOrNull() ?: return null
    val removal = store.relayRemoval() ?: return null
    if (removal.noticeSeen) return null
    // Co-device members are left out of the names. If that leaves no one, the partner's name is
    // used instead. If there is no partner name either, the list is empty.
    val names = store.memberNames()
        .filterKeys { it !in store.coDeviceIds() }
        .values
        .toList()
        .ifEmpty { listOfNotNull(store.partnerName) }
    return RemovalAnnouncement(store, names)
}

@Composable
internal fun RemovedPhoneSheet(
    names: List<String>,
    onPairAgain: () -> Unit,
    onNotNow: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // The sheet receives the same callback as Not Now, so dismissing the sheet is handled the same
    // way as tapping Not Now.
    AppBottomSheet(onNotNow) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(20.dp))
            Text(
                RemovedPhoneWords.sheetTitle(names),
                fontFamily = LocalHeaderFontFamily.current,
                fontWeight = FontWeight.Bold,
                fontSize = 21.sp,
                color = colors.text,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            OutcomeLine(
                "This phone hadn't synced for about 6 months, so it was taken " +
                    "off your shared calendar. Every event already on it is still here.",
                true,
            )
            Spacer(Modifier.height(9.dp))
            OutcomeLine(RemovedPhoneWords.sheetLine2(names), false)
            Spacer(Modifier.height(22.dp))
            SharingPrimaryButton("Pair Again", onPairAgain)
            Spacer(Modifier.height(10.dp))
            SharingSecondaryButton("Not Now", onNotNow)
            Spacer(Modifier.height(20.dp))
        }
    }
}

// The same news as a card on the main screen. While the notice is waiting,
// the card shows the waiting wording and has no button.
@Composable
internal fun RemovedPhoneCard(
    notice: RemovedPhoneNotice,
    onPairAgain: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.accent.copy(alpha = 0.13f))
            .border(1.dp, colors.accent.copy(alpha = 0.42f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The waiting title and body both take the names. The other state uses a fixed title.
        Text(
            if (notice.waiting) RemovedPhoneWords.waitingTitle(notice.names)
            else "This Phone Was Away Too Long",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = colors.text,
            fontFamily = LocalBodyFontFamily.current,
        )
        Text(
            if (notice.waiting) RemovedPhoneWords.waitingBody(notice.names)
            else RemovedPhoneWords.cardBody(notice.names),
            fontSize = 13.sp,
            color = colors.muted,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        // There is no Pair Again button while the notice is waiting, so that state offers no
        // action from the card.
        if (!notice.waiting) {
            Spacer(Modifier.height(12.dp))
            SharingPrimaryButton("Pair Again", onPairAgain)
        }
    }
}

/**
 * This preview shows the state with the button, in the light palette.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RemovedPhoneCard_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        RemovedPhoneCard(RemovedPhoneNotice(names = listOf("Sam"), waiting = false), onPairAgain = {})
    }
}

/**
 * This preview shows the waiting state in the dark palette, so the two previews cover both states
 * and both palettes.
 */
@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun RemovedPhoneCard_Waiting_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides DarkSandColors) {
        RemovedPhoneCard(RemovedPhoneNotice(names = listOf("Sam"), waiting = true), onPairAgain = {})
    }
}
