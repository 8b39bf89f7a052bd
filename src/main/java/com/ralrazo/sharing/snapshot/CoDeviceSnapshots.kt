package com.ralrazo.sharing.snapshot

import com.ralrazo.data.CategoryDateCatalogue
import com.ralrazo.data.EventRepository
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.models.EventSlug
import com.ralrazo.models.EventTag
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncedCategoryDates
import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedTagDefaults
import com.ralrazo.sharing.sync.models.StateCheckpoint
import com.ralrazo.ui.colours.Colour

import kotlinx.datetime.LocalDate

object CoDeviceSnapshots {

    /**
     * Encode [snapshot] into its byte form.
     */
    fun encode(snapshot: CoDeviceSnapshot): ByteArray = CoDeviceSnapshotCodec.encode(snapshot)

    /**
     * Decode a snapshot previously produced by [encode].
     */
    fun decode(bytes: ByteArray): CoDeviceSnapshot = CoDeviceSnapshotCodec.decode(bytes)

    /**
     * Capture the owner's complete current state: the sync [engine]'s checkpoint plus the
     * side state held in [repository] / [dates] (tags, slugs with their revision history, the
     * category→date catalogue, the selected region and the owner's event defaults). [dates] is
     * nullable so a caller without a date catalogue can still snapshot the rest.
     */
    fun take(
        engine: SyncEngine,
        repository: EventRepository,
        dates: CategoryDateCatalogue?,
    ): CoDeviceSnapshot {
        // The checkpoint is swapped in after the side state is built, so the side-state part of
        // this snapshot matches what sideStateFingerprint hashes.
        return sideState(repository, dates).copy(checkpoint = engine.checkpoint())
    }

    /**
     * Hash of the side state only (tags, slugs, the category→date catalogue, the selected
     * region and the event defaults). Built from a snapshot with an empty checkpoint, so
     * changes to the sync engine's checkpoint leave it untouched.
     */
    fun sideStateFingerprint(
        repository: EventRepository,
        dates: CategoryDateCatalogue?,
        hash: (ByteArray) -> String,
    ): String = hash(encode(sideState(repository, dates)))

    /**
     * The checkpoint here is always empty. take replaces it, and sideStateFingerprint keeps it
     * empty so the hash depends only on side state.
     */
    private fun sideState(
        repository: EventRepository,
        dates: CategoryDateCatalogue?,
    ): CoDeviceSnapshot = CoDeviceSnapshot(
        checkpoint = StateCheckpoint(
            categories = emptyMap(),
            eventOverrides = emptyList(),
        ),
        tags = repository.tags.map { snapshotTag(it) },
        slugs = repository.getAllSlugs().map { slug ->
            SnapshotSlug(
                slug = slug.slug,
                colourHex = slug.secondaryColour.hex,
                lastOccurrence = slug.lastOccurrenceDate?.toString(),
                // The owner's full slug revision history rides along so the adopter can seed it.
                renameHistory = slug.renameHistory,
            )
        },
        categoryDates = (dates?.allCategoryDates() ?: emptyMap()).mapValues { (_, members) ->
            members.mapValues { (_, days) -> days.map { it.toString() } }
        },
        region = repository.selectedRegion,
        // The owner's event defaults ride along so the adopter pre-fills the same
        // ones — the countdown reminder toggle + lead plus every default alert and
        // which scope each applies on.
        eventDefaults = snapshotDefaults(repository.appEventDefaults),
    )

    /**
     * Restore a previously-taken [snapshot] into the adopter's [engine] / [repository] /
     * [dates] stores: apply the owner's checkpoint first, then restore the side state.
     */
    suspend fun restore(
        snapshot: CoDeviceSnapshot,
        engine: SyncEngine,
        repository: EventRepository,
        dates: SyncedCategoryDates,
    ) {
        engine.seed(snapshot.checkpoint)

        // Tags and slugs whose colours fail to parse are dropped one by one, and the rest are
        // still written.
        snapshot.tags.mapNotNull { eventTag(it) }.forEach { repository.upsertTag(it) }
        snapshot.slugs.mapNotNull { eventSlug(it) }.forEach { repository.upsertSlug(it) }
        // Each unparseable day is dropped on its own. A member whose days all fail keeps an empty
        // list rather than being removed.
        dates.seed(
            snapshot.categoryDates.mapValues { (_, members) ->
                members.mapValues { (_, days) ->
                    days.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
                }
            },
        )
        // A null region or null defaults leaves the adopter's current value as it is.
        snapshot.region?.let { repository.selectedRegion = it }
        // Restore the owner's event defaults so the adopter's events
        // pre-fill the same countdown + extra defaults.
        snapshot.eventDefaults?.let { repository.setAppEventDefaults(appDefaults(it)) }
    }

    internal fun snapshotDefaults(defaults: AppEventDefaults): SnapshotEventDefaults {
        // Persist the full catalogue (every default alert and the scope it applies on) plus the
        // countdown alert's enabled flag + lead; without a countdown alert the lead falls back
        // to 15 minutes.
        val countdown = defaults.alerts.firstOrNull { it.alert.id == "app-default-countdown" }?.alert
        // The countdown fields also appear inside the alerts list. They are still written because
        // appDefaults reads only them when alerts is null.
        return SnapshotEventDefaults(
            countdownEnabled = countdown?.enabled ?: false,
            countdownLeadMinutes = countdown?.timeOffsetMinutes?.toTotalMinutes() ?: 15,
            alerts = defaults.alerts.map { def ->
                SnapshotDefaultAlert(
                    scope = def.scope.name,
                    alert = SharedAlert.of(def.alert),
                )
            },
        )
    }

    internal fun appDefaults(snapshot: SnapshotEventDefaults): AppEventDefaults {
        // Newer snapshots carry the full catalogue; restore it verbatim. An older snapshot that
        // predates [SnapshotEventDefaults.alerts] falls back to the countdown path.
        val list = snapshot.alerts ?: return AppEventDefaults.fromCountdown(
            countdownEnabled = snapshot.countdownEnabled,
            countdownLeadMinutes = snapshot.countdownLeadMinutes,
        )
        // Entries with an unknown scope name, or an alert that toEventAlert rejects, are skipped.
        // An empty alerts list restores no defaults and does not take the countdown path.
        val restored = list.mapNotNull { entry ->
            val scope = DefaultAlertScope.entries.firstOrNull { it.name == entry.scope }
                ?: return@mapNotNull null
            entry.alert.toEventAlert()?.let { DefaultAlert(alert = it, scope = scope) }
        }
        return AppEventDefaults(restored)
    }

    private fun snapshotTag(tag: EventTag): SnapshotTag = SnapshotTag(
        id = tag.id,
        name = tag.name,
        lightHex = tag.lightModeColour.hex,
        darkHex = tag.darkModeColour.hex,
        defaults = SharedTagDefaults.of(tag.defaults),
    )

    private fun eventTag(tag: SnapshotTag): EventTag? {
        // Skip an entry with an unparseable colour rather than failing the whole restore.
        val light = Colour.fromHex(tag.lightHex) ?: return null
        // Both colours are required, and a tag missing either is skipped.
        val dark = Colour.fromHex(tag.darkHex) ?: return null
        return EventTag(
            id = tag.id,
            name = tag.name,
            lightModeColour = light,
            darkModeColour = dark,
            defaults = tag.defaults.toTagDefaults(),
        )
    }

    private fun eventSlug(slug: SnapshotSlug): EventSlug? {
        // A bad colour drops the whole slug, while a bad last-occurrence date only becomes null.
        val colour = Colour.fromHex(slug.colourHex) ?: return null
        return EventSlug(
            slug = slug.slug,
            secondaryColour = colour,
            // The last occurrence travels as an ISO date; a malformed one degrades to
            // null rather than failing the whole restore.
            lastOccurrenceDate = slug.lastOccurrence?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            // Seed the adopter's revision history from the owner's full record.
            renameHistory = slug.renameHistory,
        )
    }
}
