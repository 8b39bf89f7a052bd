package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.alpha.AlphaPin
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.data.TagDeletion
import com.ralrazo.data.TagEventChoice
import com.ralrazo.data.TagEventCounts
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.localisation.regionConfigFor
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventTag
import com.ralrazo.models.TagDefaults
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.withOnlyTag
import com.ralrazo.ui.colours.withTagHidden
import com.ralrazo.ui.colours.withTagToggled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlin.uuid.Uuid

class CalendarState(
    val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    /** Id of the tag whose editor should open; `null` when none is pending. */
    var tagToEdit by mutableStateOf<String?>(null)
    var selectedRegion by mutableStateOf(repository.selectedRegion)
        private set
    var alphaUnlocked by mutableStateOf(repository.alphaUnlocked)
        private set
    var helpButtonsShown by mutableStateOf(repository.helpButtonsShown)
        private set
    var weekHourWidth: Float? by mutableStateOf(repository.weekHourWidth)
    var dataSources by mutableStateOf(repository.dataSources)
        private set

    private val editor = EventEditor(repository)

    private var afterEventDeleted: ((String) -> Unit)? = null

    fun toggleTagFilter(tagId: String) {
        // Choosing the shown single tag again clears the filter; any other state switches to that
        // one tag.
        tagFilter = when (val current = tagFilter) {
            is TagFilterState.None -> TagFilterState.SingleTag(tagId)
            is TagFilterState.SingleTag -> if (current.tagId == tagId) {
                TagFilterState.None
            } else {
                TagFilterState.SingleTag(tagId)
            }
            is TagFilterState.MultipleTags,
            is TagFilterState.ShowHidden -> TagFilterState.SingleTag(tagId)
        }
    }

    fun toggleTagChecked(tagId: String, allTagIds: Collection<String>) {
        tagFilter = tagFilter.withTagToggled(tagId, allTagIds)
    }

    fun toggleOnlyTag(tagId: String) {
        tagFilter = tagFilter.withOnlyTag(tagId)
    }

    fun showOnlyTag(tagId: String) {
        tagFilter = TagFilterState.SingleTag(tagId)
    }

    fun hideTag(tagId: String, allTagIds: Collection<String>) {
        tagFilter = tagFilter.withTagHidden(tagId, allTagIds)
    }

    fun toggleShowHidden() {
        tagFilter = if (tagFilter is TagFilterState.ShowHidden) TagFilterState.None else TagFilterState.ShowHidden
    }

    fun clearTagFilter() {
        tagFilter = TagFilterState.None
    }

    /**
     * Callers that pass nothing ask for at least 20 visible events.
     */
    fun ensureEventsFeedMinimum(isUpcoming: Boolean, minimumVisibleCount: Int = 20) {
        scope.launch {
            ensureEventsFeedMinimumWork(isUpcoming, minimumVisibleCount)
        }
    }

    fun loadMoreEvents(isUpcoming: Boolean) {
        scope.launch {
            // Scans at most six feed windows per call, stopping at the first window that yields
            // events or when no windows remain.
            repeat(6) {
                if (scanNextEventsFeedWindow(isUpcoming) > 0) return@launch
                if (!hasMoreEventWindowsToScan(isUpcoming)) return@launch
            }
        }
    }

    /** Adds a tag and returns the tag created or matched. */
    fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag {
        val tag = repository.addTag(name, colour, currentTheme)
        tags = repository.yourTags()
        return tag
    }

    /** Opens the editor for the tag with this id on the Tags tab. */
    fun openTagEditor(id: String) {
        tagToEdit = id
        // The pending tag id is set before the tab switch, so it is already in place when the Tags
        // tab shows.
        setCurrentTab(Tab.Tags)
    }

    fun upsertTag(tag: EventTag) {
        // When storing fails, the function returns early, so the tag list, events and alerts are
        // not refreshed.
        if (!stored("save the tag '${tag.name}'") { repository.updateTag(tag) }) return
        tags = repository.yourTags()
        refreshEvents()
        repository.rearmAlerts()
    }

    fun deleteTag(id: String) {
        if (!stored("delete a tag") { repository.deleteTag(id) }) return
        tags = repository.yourTags()
        refreshEvents()
        repository.rearmAlerts()
    }

    /** Whether the tag has any future events. */
    fun tagHasFutureEvents(tagId: String): Boolean =
        repository.tagHasFutureEvents(tagId)

    fun tagEventCounts(tagId: String): TagEventCounts =
        TagDeletion.counts(repository.allRawEvents, tagId)

    /** Deletes the tag along with the events the choice selects. */
    fun deleteTag(id: String, choice: TagEventChoice) {
        for (event in TagDeletion.eventsToDelete(repository.allRawEvents, id, choice)) {
            // A single-instance variant is also removed as an occurrence of its parent series.
            val storedUnderParent = event.parentId?.takeIf {
                event.relation == EventRelation.SingleInstanceVariant
            }
            // A single-instance variant is removed as an occurrence of its parent first, then as
            // an event itself.
            if (storedUnderParent != null) deleteOccurrence(event.startDate, storedUnderParent)
            deleteEvent(event.startDate, event.id)
        }
        // The tag goes only after its selected events, so none of them is left pointing at a
        // missing tag.
        deleteTag(id)
    }

    /** Switches region and saves that region's default data sources. */
    fun changeRegion(region: String) {
        repository.selectedRegion = region
        selectedRegion = region
        // Each default source is saved separately, so each one launches its own sync.
        regionConfigFor(region).defaultDataSources.forEach { saveDataSource(it) }
    }

    /** Unlocks the alpha features if the code is an access code. */
    fun unlockAlpha(code: String): Boolean {
        if (!AlphaPin.isAccessCode(code)) {
            return false
        }
        repository.alphaUnlocked = true
        alphaUnlocked = true
        return true
    }

    fun lockAlpha() {
        repository.alphaUnlocked = false
        alphaUnlocked = false
    }

    fun toggleHelpButtons() {
        helpButtonsShown = !helpButtonsShown
        repository.helpButtonsShown = helpButtonsShown
    }

    /**
     * Width changes stay in memory until this writes them to the repository.
     */
    fun saveWeekHourWidth() {
        repository.weekHourWidth = weekHourWidth
    }

    fun saveDataSource(source: FeedDataSource) {
        repository.saveDataSource(source)
        dataSources = repository.dataSources
        ensureTagForDataSource(source)
        // The source and its tag are stored at once; the feed sync and the event refresh run later
        // in the scope.
        scope.launch {
            repository.syncFeedDataSource(source)
            refreshEvents()
        }
    }

    /** Ensures a data source has a matching tag carrying its colours. */
    private fun ensureTagForDataSource(source: FeedDataSource) {
        val name = source.tagName.trim()
        // If either colour hex does not parse, no tag is created or updated for this source.
        val light = Colour.fromHex(source.lightColourHex) ?: return
        val dark = Colour.fromHex(source.darkColourHex) ?: return
        // Match an existing tag by name, ignoring case.
        val tag = tags.firstOrNull { it.name.equals(name, ignoreCase = true) }
        // Reuse the existing tag's id and defaults when one matches.
        val tagId = tag?.id ?: Uuid.random().toString()
        // A matched tag is overwritten with the source's trimmed name and colours, keeping its id
        // and defaults.
        upsertTag(
            EventTag(
                tagId,
                name,
                light,
                dark,
                ColourLightDark(light, dark),
                tag?.defaults ?: TagDefaults(),
            )
        )
    }

    fun deleteDataSource(id: String) {
        repository.deleteDataSource(id)
        dataSources = repository.dataSources
        refreshEvents()
    }

    fun syncAllFeedDataSources() {
        scope.launch {
            // Sources sync one after another, and events refresh once after the last.
            dataSources.forEach { source ->
                repository.syncFeedDataSource(source)
            }
            refreshEvents()
        }
    }

    fun deleteEvent(date: LocalDate, id: String) {
        // Events not found among the raw events are removed straight from the repository.
        val series = findRawEvent(id)
        // Events missing from the raw events are removed straight from the repository and
        // refreshed here.
        if (series == null) {
            repository.deleteEvent(date, id)
            refreshEvents()
            return
        }
        if (refusesPartnerEvent(series, "delete")) return
        if (!stored("delete '${series.title}'") { editor.deleteWholeSeries(series) }) return
        // The callback runs only after the whole series was deleted without a refusal or a storing
        // failure.
        afterEventDeleted?.invoke(id)
    }
}
