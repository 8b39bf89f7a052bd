package com.ralrazo.sharing.sync

import com.ralrazo.background.BackgroundSyncRecord
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.backup.BackupMode
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.PendingSignIn
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.categories.EmbeddingModel
import com.ralrazo.categories.OwnerQuestionHost
import com.ralrazo.categories.PartnerName
import com.ralrazo.categories.SelectorDisambiguationHost
import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventCopy
import com.ralrazo.data.EventRepository
import com.ralrazo.data.PhoneDeleteResult
import com.ralrazo.data.RemoteDelete
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.data.location.HomeArea
import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.LivePlace
import com.ralrazo.data.location.SavedPlace
import com.ralrazo.data.location.SearchArea
import com.ralrazo.data.location.ZonePlace
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.location.GeoLocation
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventSlug
import com.ralrazo.models.EventTag
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.search.SemanticEventIndex

import kotlinx.datetime.LocalDate

// Delegates the repository contract to the wrapped local repository.
class SharedCalendarRepository(private val local: EventRepository) : EventRepository {

    /**
     * This wrapper keeps no state of its own. Every member forwards straight to local, so results,
     * side effects and exceptions are exactly those of local.
     */
    override fun warmUpRuleModels() = local.warmUpRuleModels()
    override fun warmUpEmbeddingModel() = local.warmUpEmbeddingModel()
    override fun isValidDslRule(dslRule: String): Boolean =
        local.isValidDslRule(dslRule)
    override fun ruleLoopThrough(changed: EventSeries): RuleLoop? =
        local.ruleLoopThrough(changed)
    /**
     * Both ruleLoopThrough overloads pass their arguments through unchanged. The changed and
     * unsaved lists are not filtered or copied here.
     */
    override fun ruleLoopThrough(changed: List<EventSeries>, unsaved: List<EventSeries>): RuleLoop? =
        local.ruleLoopThrough(changed, unsaved)

    override fun unseenReferences(
        changed: List<EventSeries>,
        unsaved: List<EventSeries>,
    ): List<UnseenReference> =
        local.unseenReferences(changed, unsaved)

    override fun standingRuleLoop(series: EventSeries): RuleLoop? =
        local.standingRuleLoop(series)

    /**
     * A get() that reads local on every access, not a value captured at construction. If local
     * later exposes a different host, callers of this wrapper see it too.
     */
    override val disambiguationHost: SelectorDisambiguationHost
        get() = local.disambiguationHost
    override val ownerQuestionHost: OwnerQuestionHost
        get() = local.ownerQuestionHost
    override suspend fun getPartnerNames(): List<PartnerName> = local.getPartnerNames()
    override suspend fun savePartnerName(name: PartnerName) = local.savePartnerName(name)
    override suspend fun removePartnerName(name: String) = local.removePartnerName(name)
    override val semanticEventIndex: SemanticEventIndex?
        get() = local.semanticEventIndex
    override fun getAllSlugs(): List<EventSlug> = local.getAllSlugs()
    override fun getSlug(slug: String): EventSlug? = local.getSlug(slug)
    override fun upsertSlug(slug: EventSlug) = local.upsertSlug(slug)
    /**
     * Reads and writes both go to local. A value set through this wrapper is what local returns
     * afterwards, and the reverse holds as well.
     */
    override var osSyncEnabled: Boolean
        get() = local.osSyncEnabled
        set(value) { local.osSyncEnabled = value }
    override suspend fun importOsCalendar(): Int = local.importOsCalendar()
    override fun deleteEventsBySource(sourceId: String) = local.deleteEventsBySource(sourceId)
    override fun textEmbeddingModel(): EmbeddingModel? = local.textEmbeddingModel()
    /**
     * The Int is local's result, returned unchanged. A null tag is passed on as is.
     */
    override suspend fun syncRemoteCalendar(
        sourceId: String,
        sourceName: String,
        copies: List<ImportedCopy>,
        tag: EventTag?,
    ): Int = local.syncRemoteCalendar(sourceId, sourceName, copies, tag)
    override fun forgetEventSource(sourceId: String) = local.forgetEventSource(sourceId)

    override fun getCopies(eventId: String): List<EventCopy> =
        local.getCopies(eventId)
    /**
     * A null occurrence is forwarded without interpretation; local decides what it means.
     */
    override fun queueRemoteDeletes(
        eventId: String,
        copies: List<EventCopy>,
        occurrence: LocalDate?,
    ) =
        local.queueRemoteDeletes(eventId, copies, occurrence)
    override fun detachCopies(eventId: String, copies: List<EventCopy>) =
        local.detachCopies(eventId, copies)

    override fun canWritePhoneCalendar(): Boolean = local.canWritePhoneCalendar()

    override fun isPhoneCalendarReadOnly(remoteId: String): Boolean =
        local.isPhoneCalendarReadOnly(remoteId)
    override fun pendingRemoteDeletes(sourcePrefix: String): List<RemoteDelete> =
        local.pendingRemoteDeletes(sourcePrefix)
    override fun clearRemoteDelete(delete: RemoteDelete) = local.clearRemoteDelete(delete)

    override fun getAllCopies(): Map<String, List<EventCopy>> = local.getAllCopies()

    override fun getExportChoices(eventId: String): Map<String, String> =
        local.getExportChoices(eventId)
    override fun getAllExportChoices(): Map<String, Map<String, String>> =
        local.getAllExportChoices()
    override fun setExportChoices(eventId: String, choices: Map<String, String>) =
        local.setExportChoices(eventId, choices)

    override fun getConflicts(): List<CopyConflict> = local.getConflicts()
    /**
     * Suspend members here add no dispatcher switch. They run in the caller's coroutine context,
     * like the other suspend calls in this class.
     */
    override suspend fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) =
        local.resolveConflict(conflict, choice)
    override fun pendingRemoteUpdates(sourcePrefix: String): List<Pair<EventCopy, String>> =
        local.pendingRemoteUpdates(sourcePrefix)
    override fun clearRemoteUpdate(copy: EventCopy) = local.clearRemoteUpdate(copy)
    override fun markSent(sourceId: String, eventId: String, fingerprint: String) =
        local.markSent(sourceId, eventId, fingerprint)
    override suspend fun carryOutPhoneDeletes(): PhoneDeleteResult = local.carryOutPhoneDeletes()
    /**
     * The observer is registered on local. Stopping it through this wrapper or through local acts
     * on the same registration.
     */
    override fun startOsCalendarObserver(onChange: () -> Unit) =
        local.startOsCalendarObserver(onChange)
    override fun stopOsCalendarObserver() = local.stopOsCalendarObserver()

    override var setupCompleted: Boolean
        get() = local.setupCompleted
        set(value) { local.setupCompleted = value }
    override var defaultAlertsIntroduced: Boolean
        get() = local.defaultAlertsIntroduced
        set(value) { local.defaultAlertsIntroduced = value }
    override var backgroundSyncSetting: BackgroundSyncSetting
        get() = local.backgroundSyncSetting
        set(value) { local.backgroundSyncSetting = value }
    /**
     * lastBackgroundSync is read-only here. It changes only through setLastBackgroundSync, which
     * also writes to local.
     */
    override val lastBackgroundSync: BackgroundSyncRecord?
        get() = local.lastBackgroundSync
    override fun setLastBackgroundSync(record: BackgroundSyncRecord) =
        local.setLastBackgroundSync(record)
    override var followsLocation: Boolean
        get() = local.followsLocation
        set(value) { local.followsLocation = value }
    override val livePlace: LivePlace?
        get() = local.livePlace
    /**
     * Passing null is forwarded unchanged, the same as for savePendingSignIn, saveChosenSearchArea
     * and weekHourWidth.
     */
    override fun saveLivePlace(place: LivePlace?) = local.saveLivePlace(place)

    override var rotaEntersByDay: Boolean
        get() = local.rotaEntersByDay
        set(value) { local.rotaEntersByDay = value }
    override var selectedRegion: String
        get() = local.selectedRegion
        set(value) { local.selectedRegion = value }
    override var alphaUnlocked: Boolean
        get() = local.alphaUnlocked
        set(value) { local.alphaUnlocked = value }

    override var helpButtonsShown: Boolean
        get() = local.helpButtonsShown
        set(value) { local.helpButtonsShown = value }

    override var weekHourWidth: Float?
        get() = local.weekHourWidth
        set(value) { local.weekHourWidth = value }

    override var backupMode: BackupMode
        get() = local.backupMode
        set(value) { local.backupMode = value }

    /**
     * Each read calls local again. Two reads can return different lists if local changed between
     * them.
     */
    override val dataSources: List<FeedDataSource>
        get() = local.dataSources
    override fun saveDataSource(source: FeedDataSource) = local.saveDataSource(source)
    override fun deleteDataSource(id: String) = local.deleteDataSource(id)
    override suspend fun syncFeedDataSource(source: FeedDataSource) = local.syncFeedDataSource(source)
    override val calendarAccounts: List<CalendarAccount>
        get() = local.calendarAccounts
    override fun saveCalendarAccount(account: CalendarAccount) = local.saveCalendarAccount(account)
    override fun deleteCalendarAccount(id: String) = local.deleteCalendarAccount(id)
    override val pendingSignIn: PendingSignIn?
        get() = local.pendingSignIn
    override fun savePendingSignIn(pending: PendingSignIn?) = local.savePendingSignIn(pending)
    override fun getRemoteCalendars(accountId: String): List<RemoteCalendar> =
        local.getRemoteCalendars(accountId)
    override fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>) =
        local.saveRemoteCalendars(accountId, calendars)

    override fun getHomeRegionBias(): GeoLocation = local.getHomeRegionBias()
    override fun recordLocationPick(location: GeoLocation) = local.recordLocationPick(location)
    override val homeArea: HomeArea
        get() = local.homeArea
    override fun getChosenSearchArea(): SearchArea? = local.getChosenSearchArea()
    override fun saveChosenSearchArea(area: SearchArea?) = local.saveChosenSearchArea(area)
    override fun getNamedHomeArea(): SearchArea? = local.getNamedHomeArea()
    override fun saveNamedHomeArea(area: SearchArea) = local.saveNamedHomeArea(area)
    override fun getKnownPlaces(): List<KnownPlace> = local.getKnownPlaces()

    override suspend fun getUserTimeZonePeriods(): List<UserTimeZonePeriod> = local.getUserTimeZonePeriods()
    override suspend fun addUserTimeZonePeriod(period: UserTimeZonePeriod) = local.addUserTimeZonePeriod(period)
    override suspend fun deleteUserTimeZonePeriod(id: String) = local.deleteUserTimeZonePeriod(id)
    override val savedPlaces: List<SavedPlace>
        get() = local.savedPlaces
    override fun saveSavedPlaces(places: List<SavedPlace>) = local.saveSavedPlaces(places)
    /**
     * The set is handed back as local returns it. saveDeclinedSaveKeys replaces it through local,
     * with no merging done here.
     */
    override val declinedSaveKeys: Set<String>
        get() = local.declinedSaveKeys
    override fun saveDeclinedSaveKeys(keys: Set<String>) = local.saveDeclinedSaveKeys(keys)
    override val zonePlaces: List<ZonePlace>
        get() = local.zonePlaces
    override fun saveZonePlaces(places: List<ZonePlace>) = local.saveZonePlaces(places)
    override val appEventDefaults: AppEventDefaults
        get() = local.appEventDefaults
    override fun rearmAlerts() = local.rearmAlerts()
}
