package com.ralrazo.sharing.storage

import com.ralrazo.entitlements.Tier
import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.toHex

/**
 * One sharing group's calendar as this install holds it: its own device keys, the calendar's keys
 * and membership log once paired, the names it gives people, the devices it linked, the relay it
 * uses, and what the relay told it. Members are named by their signing keys in hex.
 */
class SharedCalendarStore(
    private val provider: CryptoProvider,
    private val storage: KeyValueStorage,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val b64 = Base64.Default
    private val stringMap = MapSerializer(String.serializer(), String.serializer())
    private val longMap = MapSerializer(String.serializer(), Long.serializer())
    private val stringList = ListSerializer(String.serializer())
    private val noteMap = MapSerializer(String.serializer(), LinkedDeviceNote.serializer())

    /** This install's keys, made on first use and kept. */
    fun deviceKeys(): DeviceKeys = synchronized(this) {
        storage.getString(DEVICE_KEYS)?.let { DeviceKeys.decode(b64.decode(it)) }
            ?: DeviceKeys.generate(provider).also { storage.putString(DEVICE_KEYS, b64.encode(it.encode())) }
    }

    private fun ownId(): String = deviceKeys().identity.signingPublicKey.toHex()

    /** The relay this calendar meets at; null until one is chosen. */
    var relayBaseUrl: String?
        get() = storage.getString(RELAY_URL)
        set(value) = storage.putString(RELAY_URL, value)

    /** The name given to the partner at pairing. */
    var partnerName: String?
        get() = storage.getString(PARTNER_NAME)
        set(value) = storage.putString(PARTNER_NAME, value)

    /** The name this install goes by. */
    var ownName: String?
        get() = storage.getString(OWN_NAME)
        set(value) = storage.putString(OWN_NAME, value)

    /** Whether this install was asked for its own name. */
    var ownNameAsked: Boolean
        get() = storage.getString(OWN_NAME_ASKED) == "true"
        set(value) = storage.putString(OWN_NAME_ASKED, value.toString())

    /** The calendar this install was paired into; null until then. */
    fun calendarId(): String? = storage.getString(CALENDAR_ID)

    /** This install's member id: its signing key in hex. */
    fun ownMemberId(): String = ownId()

    /** Whether this install holds a calendar: its keys and its log. */
    fun isPaired(): Boolean = keysForANewcomer() != null && membershipLog() != null

    fun membershipLog(): MembershipLog? =
        storage.getString(LOG)?.let { runCatching { MembershipLog.decode(b64.decode(it)) }.getOrNull() }

    /** The calendar's keys as a newcomer is given them. */
    fun keysForANewcomer(): EpochKeys? =
        storage.getString(KEYS)?.let { runCatching { EpochKeys.decode(b64.decode(it)) }.getOrNull() }

    /**
     * Keeps a finished pairing: the calendar, its keys and log, and the name given to [memberId].
     * [masterKey] is the keys' current master key, kept with them.
     */
    fun savePairing(
        calendarId: String,
        masterKey: ByteArray,
        log: MembershipLog,
        memberId: String,
        name: String?,
        keys: EpochKeys,
    ) = synchronized(this) {
        storage.putString(CALENDAR_ID, calendarId)
        storage.putString(KEYS, b64.encode(keys.encode()))
        storage.putString(LOG, b64.encode(log.encode()))
        if (name != null) {
            setMemberName(memberId, name)
            partnerName = name
        }
        // Pairing again ends any removal the relay reported.
        storage.putString(REMOVAL, null)
    }

    /** The active members, in the order they joined; empty without a log that verifies. */
    fun joinOrder(): List<String> = activeMembers() ?: emptyList()

    private fun activeMembers(): List<String>? =
        (membershipLog()?.verify(provider) as? MembershipVerification.Valid)?.activeMembers

    /** Who added [memberId] to the calendar, or null when the log does not say. */
    fun addedBy(memberId: String): String? =
        membershipLog()?.entries?.lastOrNull {
            it.kind == MembershipLog.Kind.ADD && it.deviceIdentity.signingPublicKey.toHex() == memberId
        }?.signerPublicKey?.toHex()?.takeIf { it != memberId }

    /** The names this install gives people, by member. */
    fun memberNames(): Map<String, String> = readMap(NAMES)

    fun setMemberName(memberId: String, name: String) = synchronized(this) {
        writeMap(NAMES, memberNames() + (memberId to name))
    }

    fun clearLocalName(memberId: String) = synchronized(this) {
        writeMap(NAMES, memberNames() - memberId)
    }

    /** When each member was last heard from. */
    fun memberLastSeen(): Map<String, Long> =
        storage.getString(LAST_SEEN)?.let { json.decodeFromString(longMap, it) } ?: emptyMap()

    /** The members that are this user's own devices rather than people. */
    fun coDeviceIds(): Set<String> =
        storage.getString(CO_DEVICES)?.let { json.decodeFromString(stringList, it).toSet() } ?: emptySet()

    fun markCoDevice(memberId: String) = synchronized(this) {
        storage.putString(CO_DEVICES, json.encodeToString(stringList, (coDeviceIds() + memberId).toList()))
    }

    /** This user's own devices still in the calendar. */
    fun activeCoDevices(): Set<String> = coDeviceIds().intersect(joinOrder().toSet())

    /** Whether the calendar is shared with someone who is not one of this user's own devices. */
    fun sharesWithAPerson(): Boolean {
        val own = ownId()
        val devices = coDeviceIds()
        return joinOrder().any { it != own && it !in devices }
    }

    /** Notes a device linked now, with the install id it left, if any. */
    fun noteLinked(memberId: String, installId: String?) = synchronized(this) {
        val note = LinkedDeviceNote(linkedAtMillis = now(), installId = installId)
        writeNotes(linkedDeviceNotes() + (memberId to note))
    }

    fun linkedDeviceNotes(): Map<String, LinkedDeviceNote> =
        storage.getString(LINKED_NOTES)?.let { json.decodeFromString(noteMap, it) } ?: emptyMap()

    fun storeWebUnlockKey(memberId: String, key: ByteArray) = synchronized(this) {
        writeMap(UNLOCK_KEYS, readMap(UNLOCK_KEYS) + (memberId to b64.encode(key)))
    }

    fun webUnlockKey(memberId: String): ByteArray? = readMap(UNLOCK_KEYS)[memberId]?.let { b64.decode(it) }

    /**
     * Takes [memberId] out of the calendar: a log entry signed by this install, and the keys moved
     * to a new epoch the removed member does not hold. False when they are not an active member.
     */
    fun removeMember(memberId: String): Boolean = synchronized(this) {
        val log = membershipLog() ?: return false
        val keys = keysForANewcomer() ?: return false
        if (memberId == ownId() || memberId !in joinOrder()) return false
        val identity = log.entries.last { it.deviceIdentity.signingPublicKey.toHex() == memberId }.deviceIdentity
        val shorter = log.removed(provider, deviceKeys().signingKeyPair, identity)
        if (shorter.verify(provider) !is MembershipVerification.Valid) return false
        storage.putString(LOG, b64.encode(shorter.encode()))
        storage.putString(KEYS, b64.encode(keys.rotated(provider).encode()))
        return true
    }

    /** The relay's removal of this install, when there is one. */
    fun relayRemoval(): RelayRemoval? =
        storage.getString(REMOVAL)?.let { runCatching { json.decodeFromString(RelayRemoval.serializer(), it) }.getOrNull() }

    /** Asks to rejoin after a removal. */
    fun requestRejoin() {
        relayRemoval()?.let { writeRemoval(it.copy(rejoinRequested = true)) }
    }

    /** The tier this install was last told it has. */
    fun sharingTier(): Tier = storage.getString(TIER)?.let { name -> Tier.entries.firstOrNull { it.name == name } } ?: Tier.Free

    fun setSharingTier(tier: Tier) = storage.putString(TIER, tier.name)

    private fun writeRemoval(removal: RelayRemoval) =
        storage.putString(REMOVAL, json.encodeToString(RelayRemoval.serializer(), removal))

    private fun readMap(key: String): Map<String, String> =
        storage.getString(key)?.let { json.decodeFromString(stringMap, it) } ?: emptyMap()

    private fun writeMap(key: String, map: Map<String, String>) = storage.putString(key, json.encodeToString(stringMap, map))

    private fun writeNotes(notes: Map<String, LinkedDeviceNote>) =
        storage.putString(LINKED_NOTES, json.encodeToString(noteMap, notes))

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    private companion object {
        const val DEVICE_KEYS = "device_keys"
        const val RELAY_URL = "relay_url"
        const val PARTNER_NAME = "partner_name"
        const val OWN_NAME = "own_name"
        const val OWN_NAME_ASKED = "own_name_asked"
        const val CALENDAR_ID = "calendar_id"
        const val KEYS = "calendar_keys"
        const val LOG = "membership_log"
        const val NAMES = "member_names"
        const val LAST_SEEN = "member_last_seen"
        const val CO_DEVICES = "co_devices"
        const val LINKED_NOTES = "linked_device_notes"
        const val UNLOCK_KEYS = "web_unlock_keys"
        const val REMOVAL = "relay_removal"
        const val TIER = "sharing_tier"
    }
}
