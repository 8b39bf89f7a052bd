package com.ralrazo.sharing

import obnotor.composeapp.generated.resources.Res
import com.ralrazo.sharing.eventlink.GuestList
import com.ralrazo.sharing.eventlink.GuestListHtml
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Filename stem for a guest-list export: `<slug>-guest-list`. */
fun guestListFileBase(title: String): String =
    ("${title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        .ifEmpty { "event" }}-guest-list")

/** "When it was made" stamp for the guest-list print page, taken fresh on
 *  each call. */
fun guestListMadeNow(): String {
    val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    // The enum name is upper case, so MARCH becomes "March".
    val month = now.month.name.lowercase().replaceFirstChar { it.uppercase() }
    // Day is unpadded, hour and minute are padded to two digits: "5 March, 09:07".
    return "${now.day} $month, ${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
}

/** The printable guest-list page: the shared HTML design sheet with the
 *  wordmark path (null if it can't be read) and the made-at stamp. */
suspend fun guestListPrintPage(list: GuestList): String {
    // A missing or unreadable wordmark resource yields null, so the page still renders without it.
    val wordmarkPath = runCatching {
        Res.readBytes("files/calendite_wordmark_path.txt").decodeToString()
    }.getOrNull()
    return GuestListHtml.write(list, guestListMadeNow(), wordmarkPath)
}
