/*
 * Exposes platformHandshakeIntermediary as a single (String, String) -> HandshakeIntermediary?
 * object that passes the inviter and space ids through unchanged.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.relay.HandshakeIntermediary
import com.ralrazo.sharing.relay.platformHandshakeIntermediary

internal object PlatformHandshakeFunction : (String, String) -> HandshakeIntermediary? {
    override fun invoke(inviterId: String, spaceId: String) =
        platformHandshakeIntermediary(inviterId, spaceId)
}
