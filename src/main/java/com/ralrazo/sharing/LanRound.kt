package com.ralrazo.sharing

import com.ralrazo.sharing.lan.SyncMembership
import com.ralrazo.sharing.sync.SyncEngine

import org.layeredencryption.CryptoProvider
import org.layeredencryption.identity.DeviceKeys

/**
 * A scoped sync round for LAN transfer: the sync engine and membership,
 * pointed at the given peer device ids, with callbacks for peer
 * acknowledgements and sightings.
 */
class LanRound(
    val provider: CryptoProvider,
    val device: DeviceKeys,
    val engine: SyncEngine,
    val membership: SyncMembership,
    val instanceRoot: ByteArray,
    val onPeerAck: (Map<String, Int>) -> Unit,
    val onPeerSeen: (String) -> Unit,
    val dateBucket: String,
    val peerDeviceIds: List<String>,
)
