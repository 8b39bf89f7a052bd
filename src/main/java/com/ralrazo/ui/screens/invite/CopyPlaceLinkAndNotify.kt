/*
 * Puts the link for one place on the clipboard, then passes the matching received event to
 * onReceived.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.ralrazo.sharing.placeEventLink
import com.ralrazo.sharing.receivedEventLinks
import com.ralrazo.sharing.eventlink.ReceivedEvent

suspend fun copyPlaceLinkAndNotify(
    fragment: String,
    slot: Int,
    received: ReceivedEvent,
    onReceived: (ReceivedEvent) -> Unit,
    clipboard: ClipboardManager,
) {
    val link = placeEventLink(fragment, slot)
    // A null link skips the clipboard but still runs the event lookup below.
    if (link != null) {
        clipboard.setText(AnnotatedString(link))
    }
    // Hand the refreshed copy of the received event back to the caller.
    val fresh = receivedEventLinks().firstOrNull { it.rid == received.rid }
    // If no entry has a matching rid, onReceived is not called.
    if (fresh != null) {
        onReceived(fresh)
    }
}
