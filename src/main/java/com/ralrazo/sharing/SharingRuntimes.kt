package com.ralrazo.sharing

import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventOwner
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceRecords
import com.ralrazo.sharing.sync.IngestSummary
import com.ralrazo.sharing.sync.LaneEntry
import com.ralrazo.sharing.sync.SharedCalendarRepository
import com.ralrazo.sharing.sync.SyncEngine
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider
import org.layeredencryption.platformCryptoProvider

/**
 * Registry of the per-group sharing [SharingRuntime]s.
 *
 * Groups are built lazily, on first access.
 */
class SharingRuntimes(val platform: SharingPlatform) {
    /** People sharing. */
    val people: SharingRuntime by lazy {
        // Kotlin's default lazy runs this only once, synchronized, on the first read.
        SharingRuntime.build(this, SharingGroup.People)
    }

    /** Your own devices. */
    val ownDevices: SharingRuntime by lazy {
        SharingRuntime.build(this, SharingGroup.OwnDevices)
    }

    /**
     * Reading both properties here builds any group not yet built, People first.
     */
    fun all(): List<SharingRuntime> = listOf(people, ownDevices)

    /**
     * Stack every group's decorator around the plain local [local]
     * repository: People sharing wraps it first, Own devices outermost.
     */
    fun wrapAll(local: EventRepository): EventRepository =
        ownDevices.wrapRepository(people.wrapRepository(local))
}

/** The name a partner goes by before this install gave them one. */
private const val UNNAMED_PARTNER = "Partner"

/** How many lane entries go in one slot at the relay. */
private const val LANE_CHUNK = 200

/** How often this device renews the record saying when it was last seen. */
private const val SEEN_REFRESH_MILLIS = 10L * 60 * 1000

/**
 * One sharing group at run time: the group's calendar as this install holds it, the sync engine
 * once the group is paired, the partners it shares with, and the round that trades lanes through
 * the relay. Built by [SharingRuntimes].
 */
class SharingRuntime private constructor(
    private val runtimes: SharingRuntimes,
    val group: SharingGroup,
) {
    private val provider: CryptoProvider = platformCryptoProvider()
    private val json = Json { ignoreUnknownKeys = true }
    private val entryList = ListSerializer(LaneEntry.serializer())

    /** This group's calendar as this install holds it. */
    val store: SharedCalendarStore by lazy { runtimes.platform.storage.calendarStore(group, provider) }

    @Volatile
    private var engine: SyncEngine? = null

    @Volatile
    private var repository: SharedCalendarRepository? = null

    /** How many entries of this device's lane the relay holds from this run, so far as known. */
    private var leftOfOwnLane = 0

    /** The engine, built from the group's lanes once it is paired; null while unpaired. */
    suspend fun start(): SyncEngine? {
        engine?.let { return it }
        if (!store.isPaired()) return null
        val calendarId = store.calendarId() ?: return null
        val lanes = runtimes.platform.storage.laneStore(calendarId, store.ownMemberId()) ?: return null
        return SyncEngine(lanes).also { engine = it }
    }

    /**
     * The members this group shares with, in joining order: the user's own devices for
     * [SharingGroup.OwnDevices], everyone else for [SharingGroup.People].
     */
    private fun partners(): List<EventOwner> {
        if (!store.isPaired()) return emptyList()
        val self = store.ownMemberId()
        val names = store.memberNames()
        val devices = store.coDeviceIds()
        return store.joinOrder()
            .filter { it != self && (it in devices) == (group == SharingGroup.OwnDevices) }
            .map { id -> EventOwner(id, names[id] ?: store.partnerName ?: UNNAMED_PARTNER, isCoDevice = id in devices) }
    }

    /** [local] with this group's sharing around it. */
    fun wrapRepository(local: EventRepository): EventRepository =
        SharedCalendarRepository(
            local = local,
            engineOf = { engine },
            partnerOf = { partners().firstOrNull() },
            onMirrored = { runtimes.platform.schedulePromptSync() },
            selfMemberIdOf = { if (group == SharingGroup.People && store.isPaired()) store.ownMemberId() else null },
            ownDevicesOnly = group == SharingGroup.OwnDevices,
            partnersOf = { partners() },
        ).also { repository = it }

    /**
     * One round with the relay: leaves this device's lane (sealed with the calendar's keys),
     * takes in the entries the other members left since the last round, and writes what arrived
     * into the calendar. Null while unpaired, before [wrapRepository], or without a relay.
     */
    suspend fun round(): IngestSummary? {
        val engine = start() ?: return null
        val repository = repository ?: return null
        val keys = store.keysForANewcomer() ?: return null
        val server = SyncServerChoice.fromStored(store.relayBaseUrl)
        if (server is SyncServerChoice.SameNetworkOnly) return null
        val client = RelayClient(server.baseUrl)
        val box = "lanes-${store.calendarId()}"
        val own = engine.deviceId

        // The other devices read when this one was last seen from its own device record.
        val now = Clock.System.now().toEpochMilliseconds()
        val seen = DeviceRecords.read(engine.state, own)?.seenAtMillis
        if (seen == null || now - seen > SEEN_REFRESH_MILLIS) engine.edit(DeviceRecords.recordId(own), DeviceRecords.fields(now))

        // A lane is left in chunks of LANE_CHUNK entries, slot "<lane>:<chunk>", the slot name bound
        // into the sealed bytes. Only the chunks from the one last left in part onwards go again.
        val departures = runtimes.platform.departures.queue()
        val mine = engine.entriesAfter(own, 0)
        for (chunk in (leftOfOwnLane / LANE_CHUNK)..((mine.size - 1) / LANE_CHUNK).coerceAtLeast(0)) {
            val part = mine.drop(chunk * LANE_CHUNK).take(LANE_CHUNK).takeIf { it.isNotEmpty() } ?: break
            val slot = "$own:$chunk"
            departures.add(box, slot, keys.seal(provider, json.encodeToString(entryList, part).encodeToByteArray(), slot.encodeToByteArray()))
        }
        departures.drain(client)
        if (departures.size() == 0) leftOfOwnLane = mine.size

        for (member in store.joinOrder() - own) {
            val held = engine.laneCounts()[member] ?: 0
            val first = held / LANE_CHUNK
            val arrived = mutableListOf<LaneEntry>()
            try {
                while (true) {
                    val slot = "$member:${first + arrived.size / LANE_CHUNK}"
                    val sealed = client.get(box, slot) ?: break
                    val part = json.decodeFromString(entryList, keys.open(provider, sealed, slot.encodeToByteArray()).decodeToString())
                    arrived += part
                    if (part.size < LANE_CHUNK) break
                }
            } catch (e: Exception) {
                SharingLog.w("Round: the lane of ${member.take(8)} could not be read", e)
            }
            // Only the entries past those already held are new.
            engine.receive(member, arrived.drop(held - first * LANE_CHUNK))
        }

        val summary = repository.ingestPartnerEvents()
        repository.adoptIncomingAppDefaults()
        if (!summary.isNoOp()) runtimes.platform.rearmReminders(repository)
        val partner = partners().firstOrNull()
        if (partner != null && !partner.isCoDevice && summary.titles.isNotEmpty()) {
            runtimes.platform.notices.partnerEvents(partner.displayName, summary.titles, summary.ids)
        }
        return summary
    }

    companion object {
        fun build(runtimes: SharingRuntimes, group: SharingGroup): SharingRuntime = SharingRuntime(runtimes, group)
    }
}
