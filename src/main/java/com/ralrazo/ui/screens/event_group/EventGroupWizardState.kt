package com.ralrazo.ui.screens.event_group

import com.ralrazo.data_classes.plusDuration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.EventDraft
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data_classes.Duration
import com.ralrazo.drafts.GroupWizardSnapshot
import com.ralrazo.drafts.ShiftSeedSnapshot
import com.ralrazo.drafts.toDraft
import com.ralrazo.drafts.toFormState
import com.ralrazo.drafts.toSnapshot
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventTag
import com.ralrazo.models.Inheritable
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.units.Month
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.NewEventTags
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/**
 * The draft as a floating [EventSeries], so it can be coloured alongside its
 * siblings. Alerts are ordered by time, then id.
 */
private fun EventDraft.asSiblingForColouring(): EventSeries = EventSeries(
    id = id,
    title = title,
    eventColour = eventColour,
    startAnchor = DateTimeAnchor.floating(startDate, startTime),
    endAnchor = DateTimeAnchor.floating(startDate, startTime.plusDuration(duration).time),
    tags = tags,
    startDate = startDate,
    dslRule = dslRule,
    duration = duration,
    alerts = TreeSet(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }),
)

/**
 * State of the guided flow that creates an event group: naming the shifts, the group's defaults,
 * each shift's hours, then painting the rota.
 */
class EventGroupWizardState(
    val defaultTags: NewEventTags = NewEventTags.None,
) {

    var stage: WizardStage by mutableStateOf(WizardStage.NameShifts)
        private set

    /**
     * One-based number of the current stage.
     */
    val step: Int
        get() = stage.ordinal + 1

    var groupName: String by mutableStateOf("")
    val seeds = mutableStateListOf<ShiftSeed>()
    var daysOffCode: String by mutableStateOf("")
        private set

    /** Ids of seeds whose colour was chosen by hand rather than guessed. */
    private val colourPickedIds = mutableSetOf<String>()

    var group: EventDraft? by mutableStateOf(null)
        private set
    val shifts = mutableStateListOf<EventDraft>()

    var editingShiftId: String? by mutableStateOf(null)
        private set

    /** A seed chosen to have its hours set that has no draft yet. */
    private var focusedSeedId: String? by mutableStateOf(null)

    /**
     * The rota opens on the month containing today in the system time zone.
     */
    var rotaMonth: Month by mutableStateOf(Month(today().month.number, today().year))
    var rotaSelectedId: String? by mutableStateOf(null)
    var allowManyPerDay: Boolean by mutableStateOf(false)
    var erasing: Boolean by mutableStateOf(false)

    /** Whether saving or abandoning the current shift should hand control back to the rota. */
    private var returnToRotaOnSave: Boolean = false

    /** Whether a new shift is currently being added. */
    var addingShift: Boolean by mutableStateOf(false)
        private set

    /** The day the rota's keyboard focus is on. */
    var rotaPointer: LocalDate? by mutableStateOf(null)
        private set

    /**
     * The defaults form being filled in, kept so it can be snapshotted while on the defaults stage.
     */
    var defaultsFormInProgress: NewEventFormState? by mutableStateOf(null)

    val namedSeeds: List<ShiftSeed> get() = seeds.filter(ShiftSeed::isNamed)

    /**
     * Continuing needs at least one named seed and no clashing rota codes.
     */
    val canContinueNaming: Boolean
        get() = namedSeeds.isNotEmpty() && rotaCodeClashes.isEmpty()

    fun recodeDaysOff(code: String) { daysOffCode = RotaCodes.normalise(code) }

    fun recodeSeed(id: String, code: String) {
        replaceSeed(id) { copy(code = RotaCodes.normalise(code)) }
    }

    /**
     * The days-off code is asked for only once some named seed has a code.
     */
    val asksForDaysOffCode: Boolean get() = namedSeeds.any { it.code.isNotBlank() }

    val rotaCodeClashes: Map<String, List<CodeHolder>>
        get() = codeClashes(buildList {
            namedSeeds.forEach { add(CodeHolder(it.id, it.name.trim(), it.code)) }
            if (asksForDaysOffCode) {
                // The days-off code joins the clash check under a fixed id, so it may not match
                // any shift's code.
                add(CodeHolder("days-off", DaysOffName, daysOffCode))
            }
        })

    /**
     * Maps each coded seed's id to its code, plus the days-off code under [groupId] when one is
     * asked for and given.
     */
    fun rotaCodesById(groupId: String): Map<String, String> = buildMap {
        // All seeds with a code are included here, named or not, while the days-off code is keyed
        // by the group's id.
        seeds.filter { it.code.isNotBlank() }.forEach { put(it.id, it.code) }
        if (asksForDaysOffCode && daysOffCode.isNotBlank()) put(groupId, daysOffCode)
    }

    /**
     * The group's title: the typed name, else the first real tag's name, else a generic title.
     */
    fun resolvedGroupTitle(): String {
        val typed = groupName.trim()
        return if (typed.isNotBlank()) typed
            else defaultTags.tags.firstOrNull { it.id != "no_tag" }?.name ?: UnnamedGroupTitle
    }

    /** Mirrors [resolvedGroupTitle] so the field reads as the title it is about to become. */
    fun groupNamePlaceholder(): String =
        defaultTags.tags.firstOrNull { it.id != "no_tag" }?.name ?: UnnamedGroupTitle

    fun addSeed(theme: Theme): ShiftSeed =
        ShiftSeed(colour = nextColour(theme)).also(seeds::add)

    /** The colour a newly added seed would take. */
    fun nextSeedColour(theme: Theme): ColourLightDark = nextColour(theme)

    /**
     * Adds an empty seed at the end unless the last seed is already unnamed.
     */
    fun ensureTrailingSeed(theme: Theme) {
        // The check is `!= false` so that an empty list, where lastOrNull() is null, also gets a
        // seed, as does a list ending in a named seed.
        if (seeds.lastOrNull()?.isNamed != false) addSeed(theme)
    }

    fun renameSeed(id: String, name: String) {
        replaceSeed(id) { copy(name = name) }
    }

    /** A colour set by hand is no longer automatic. */
    fun recolourSeed(id: String, colour: ColourLightDark) {
        replaceSeed(id) { copy(colour = colour, colourIsAuto = false) }
        colourPickedIds.add(id)
    }

    /**
     * Applies a colour guessed for [forName], only to a seed whose colour is still automatic and
     * whose name still matches [forName].
     */
    fun applyGuessedColour(id: String, forName: String, colour: ColourLightDark) {
        replaceSeed(id) {
            // A guess that arrives after a rename or a hand-picked colour is dropped by returning
            // the seed unchanged.
            if (colourIsAuto && name.trim() == forName.trim()) copy(colour = colour) else this
        }
    }

    /** Every colour fixed by hand, keyed by what the shift is called. */
    fun colourPicks(): List<Pair<String, Colour>> =
        namedSeeds
            .filter { it.id in colourPickedIds }
            .map { it.name.trim() to it.colour.lightColour }

    fun removeSeed(id: String, theme: Theme) {
        seeds.removeAll { it.id == id }
        // Seeds and shift drafts share ids, so removing a seed also drops its draft.
        shifts.removeAll { it.id == id }
        // A trailing blank row with an automatic colour is recoloured to follow the remaining seeds.
        val trailing = seeds.lastOrNull() ?: return
        if (!trailing.isNamed && trailing.colourIsAuto) {
            // Only an unnamed row with an automatic colour is recoloured, from the named seeds
            // that remain. A hand-picked colour is left alone.
            seeds[seeds.lastIndex] = trailing.copy(colour = nextColour(theme, excluding = trailing.id))
        }
    }

    fun completeNameStep() {
        // This throws IllegalStateException when no seed is named or rota codes clash.
        check(canContinueNaming) { "Name at least one shift before continuing." }
        // Drop unnamed rows so only shifts that were given a name go on.
        seeds.removeAll { !it.isNamed }
        stage = WizardStage.Defaults
    }

    /** From the defaults screen, back to where the shift names are. */
    fun reopenNameStep() { stage = WizardStage.NameShifts }

    /** The next colour to offer, given the colours of the other named seeds. */
    private fun nextColour(theme: Theme, excluding: String? = null): ColourLightDark =
        nextShiftColour(theme, defaultTags.tags.firstOrNull(), seeds.filter { it.id != excluding && it.isNamed }.map { it.colour })

    private fun replaceSeed(id: String, change: ShiftSeed.() -> ShiftSeed) {
        val i = seeds.indexOfFirst { it.id == id }
        if (i >= 0) seeds[i] = seeds[i].change()
    }

    // region Defaults / group

    fun completeGroupStep(draft: EventDraft) {
        // The title is resolved at commit time and replaces whatever title the draft carried.
        group = draft.copy(title = resolvedGroupTitle())
        stage = WizardStage.Shifts
    }

    /** Back from hours to the group's other defaults. Rewinds only; commits nothing. */
    fun reopenGroupStep() {
        group = null
        // Rewinding cancels any pending return, so a later save stays on the Shifts stage.
        returnToRotaOnSave = false
        stage = WizardStage.Defaults
    }

    /**
     * The shift currently being given hours: the edit underway, else a chosen seed awaiting them,
     * else the first seed without a draft.
     */
    fun currentSeed(): ShiftSeed? {
        editingShiftId?.let { id ->
            seeds.firstOrNull { it.id == id }?.let { return it }
        }
        focusedSeedId?.let { id ->
            seeds.firstOrNull { it.id == id && draftFor(it) == null }?.let { return it }
        }
        return seeds.firstOrNull { seed -> shifts.none { it.id == seed.id } }
    }

    /**
     * Makes the chosen seed the one being given hours: as an edit when it already has a draft,
     * otherwise as a focused seed.
     */
    fun focusSeed(id: String) {
        val seed = seeds.firstOrNull { it.id == id } ?: return
        if (draftFor(seed) != null) {
            // Exactly one of editingShiftId and focusedSeedId is set here, so currentSeed never
            // sees both.
            editingShiftId = id
            focusedSeedId = null
        } else {
            editingShiftId = null
            focusedSeedId = id
        }
    }

    fun draftFor(seed: ShiftSeed): EventDraft? = shifts.firstOrNull { it.id == seed.id }

    /**
     * True when there is at least one seed and every seed has a draft.
     */
    val allSeedsHaveDrafts: Boolean
        get() = seeds.isNotEmpty() && seeds.all { draftFor(it) != null }

    /**
     * Finishing needs just one shift, not a draft for every seed.
     */
    val canFinish: Boolean get() = shifts.isNotEmpty()

    // endregion

    // region Shifts -> rota -> save

    fun completeShiftsStep() {
        // An existing selection is kept. Otherwise the first seed is chosen, or null when there
        // are none.
        rotaSelectedId = rotaSelectedId ?: seeds.firstOrNull()?.id
        stage = WizardStage.Rota
    }

    /** Back to the shift list. */
    fun reopenShiftsStep() {
        stage = WizardStage.Shifts
    }

    fun selectForPainting(id: String) {
        rotaSelectedId = id
        erasing = false
    }

    fun paintTap(date: LocalDate, occurrencesOf: (EventDraft) -> Collection<LocalDate>) {
        // toList hands the painting function a copy, which stays intact while replaceShifts clears
        // the live list.
        replaceShifts(applyTap(shifts.toList(), rotaTap(date), occurrencesOf))
    }

    fun paintDrag(date: LocalDate, occurrencesOf: (EventDraft) -> Collection<LocalDate>) {
        replaceShifts(applyDrag(shifts.toList(), rotaTap(date), occurrencesOf))
    }

    /**
     * The prior shifts are returned so the caller can undo with restoreShifts.
     */
    fun clearShownMonth(occurrencesOf: (EventDraft) -> Collection<LocalDate>): List<EventDraft> {
        val before = shifts.toList()
        replaceShifts(clearMonth(before, rotaMonth, occurrencesOf))
        return before
    }

    fun restoreShifts(snapshot: List<EventDraft>) = replaceShifts(snapshot)

    /**
     * Applies the Shifts sheet back into the wizard, updating each seed and the title and colour of
     * its draft.
     */
    fun applyShiftEdits(edits: ShiftEdits) {
        edits.shifts.forEach { edit ->
            // A colour that differs from the seed's current one counts as picked by hand.
            if (seeds.firstOrNull { it.id == edit.id }?.colour != edit.colour) {
                colourPickedIds.add(edit.id)
            }
            replaceSeed(edit.id) { edit }
            val i = shifts.indexOfFirst { it.id == edit.id }
            // The draft's title and colour are kept in step with the edited seed.
            if (i >= 0) shifts[i] = shifts[i].copy(title = edit.name.trim(), eventColour = edit.colour)
        }
        daysOffCode = RotaCodes.normalise(edits.daysOffCode)
    }

    /**
     * Reopens a shift's hours from the rota and brings the user back there once they are set.
     */
    fun openShiftFromRota(edits: ShiftEdits, shiftId: String) {
        applyShiftEdits(edits)
        reopenShift(shiftId)
    }

    fun reopenShift(shiftId: String) {
        editShift(shiftId)
        returnToRotaOnSave = true
        stage = WizardStage.Shifts
    }

    fun beginAddingShift() {
        // Only an add started from the rota sets the return. An add from the shift list leaves the
        // flag as it is.
        if (stage == WizardStage.Rota) returnToRotaOnSave = true
        stage = WizardStage.Shifts
        addingShift = true
    }

    fun cancelAddingShift() {
        addingShift = false
        // Abandoning an add started from the rota goes back there when no shift awaits hours.
        if (returnToRotaOnSave && currentSeed() == null) {
            returnToRotaOnSave = false
            stage = WizardStage.Rota
        }
    }

    /**
     * Adds a new shift and walks straight into setting its hours.
     */
    fun addShift(seed: ShiftSeed, returnToRota: Boolean) {
        seeds.add(seed)
        if (!seed.colourIsAuto) colourPickedIds.add(seed.id)
        // The seed must already be in seeds, since focusSeed looks it up and returns early when it
        // is absent.
        focusSeed(seed.id)
        if (returnToRota) returnToRotaOnSave = true
        addingShift = false
        stage = WizardStage.Shifts
    }

    // Rota focus: move it between days, and key a shift or a day off onto the day it is on.
    fun clearPointer() { rotaPointer = null }
    fun pointAt(date: LocalDate) { rotaPointer = date }

    fun pressShiftKey(shiftId: String, occurrencesOf: (EventDraft) -> Collection<LocalDate>) {
        val day = rotaPointer ?: return
        replaceShifts(putShiftOnDay(shifts.toList(), day, shiftId, allowManyPerDay, occurrencesOf))
        // After keying a day, focus moves on one day, as when typing.
        movePointer(forward = true)
    }

    fun pressDayOff(occurrencesOf: (EventDraft) -> Collection<LocalDate>) {
        val day = rotaPointer ?: return
        replaceShifts(clearDay(shifts.toList(), day, occurrencesOf))
        movePointer(forward = true)
    }

    /** Moves the focus a day forward or back, showing the month it lands in. */
    fun movePointer(forward: Boolean) {
        val day = rotaPointer ?: return
        val next = if (forward) day.nextDay() else day.previousDay()
        rotaPointer = next
        // The shown month follows the pointer, so stepping past the 31st turns the page.
        rotaMonth = monthOf(next)
    }

    private fun rotaTap(date: LocalDate) = RotaTap(date, rotaSelectedId, allowManyPerDay, erasing)

    private fun replaceShifts(next: List<EventDraft>) {
        // Clearing and refilling keeps the same list instance that callers already hold.
        shifts.clear()
        shifts.addAll(next)
    }

    /** Today's date in the system time zone. */
    private fun today(): LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    // endregion

    // region Per-shift loop

    /**
     * Accepts the hours for the shift being edited or the seed currently being considered,
     * replacing that shift's draft or adding a new one, and adding a seed for it when there is none.
     */
    fun commitShift(draft: EventDraft) {
        val seed = currentSeed()
        // The id comes from the edit underway, else the current seed, else the draft itself, so a
        // commit with neither makes a fresh shift under the draft's own id.
        val id = editingShiftId ?: seed?.id ?: draft.id
        val settled = draft
            .withoutPlaceholderDay()
            .copy(id = id, title = draft.title.ifBlank { seed?.name ?: draft.title })
        val existing = shifts.indexOfFirst { it.id == id }
        if (existing >= 0) shifts[existing] = settled else shifts += settled
        // A seed made here is marked not automatic but is not added to colourPickedIds, so
        // colourPicks leaves it out.
        if (seeds.none { it.id == id }) seeds += ShiftSeed(id, settled.title, settled.eventColour, colourIsAuto = false)
        editingShiftId = null
        // The focus is cleared only when it belongs to the shift just committed.
        if (focusedSeedId == id) focusedSeedId = null
        if (returnToRotaOnSave) {
            returnToRotaOnSave = false
            stage = WizardStage.Rota
        }
    }

    fun addShift(draft: EventDraft) {
        shifts += draft
        if (seeds.none { it.id == draft.id }) seeds += ShiftSeed(draft.id, draft.title, draft.eventColour, colourIsAuto = false)
    }

    /**
     * Carries the hours flow on to the next seed, or to the first seed still without a draft, or
     * off to the rota once all are done.
     */
    fun openShiftAfter(fromId: String?) {
        // Outside the Shifts stage this does nothing, for example after a commit has already moved
        // the flow to the rota.
        if (stage != WizardStage.Shifts) return
        // indexOfFirst gives -1 when fromId is null or unknown, so the +1 lands on index 0 and the
        // flow starts at the first seed. From index 2 of 3 seeds, getOrNull(3) is null and the
        // later branches decide.
        val next = seeds.getOrNull(seeds.indexOfFirst { it.id == fromId } + 1)
        when {
            next != null -> focusSeed(next.id)
            // The flow reaches the rota only when no seed follows fromId and every seed has a
            // draft.
            allSeedsHaveDrafts -> completeShiftsStep()
            else -> seeds.firstOrNull { draftFor(it) == null }?.let { focusSeed(it.id) }
        }
    }

    /** Steps back through the shifts, and past the first into the group's other defaults. */
    fun openShiftBefore(fromId: String?) {
        val index = seeds.indexOfFirst { it.id == fromId }
        // Index 0 or -1 maps to getOrNull(-1), which is null, so stepping back from the first or
        // an unknown seed rewinds to the defaults. From index 3 it focuses index 2.
        val previous = seeds.getOrNull(index.minus(1).takeIf { index > 0 } ?: -1)
        if (previous == null) reopenGroupStep() else focusSeed(previous.id)
    }

    fun editShift(id: String) { editingShiftId = id }

    fun shiftBeingEdited(): EventDraft? {
        val id = editingShiftId ?: return null
        return shifts.firstOrNull { it.id == id }
    }

    fun removeShift(id: String) {
        shifts.removeAll { it.id == id }
        seeds.removeAll { it.id == id }
        // A stale focusedSeedId is harmless, since currentSeed ignores ids no longer in seeds.
        if (editingShiftId == id) editingShiftId = null
    }

    // endregion

    // region Construction

    /**
     * A seed shown as an event, taking its date, hours and tags from the group's defaults when
     * there are any.
     */
    fun seedAsEvent(seed: ShiftSeed): EventSeries {
        val parent = group
        // Without a group, fixed placeholders are used: 09:00 on 2000-01-01 with Duration(1).
        val time = parent?.startTime ?: LocalTime(9, 0)
        val date = parent?.startDate ?: LocalDate(2000, 1, 1)
        val duration = parent?.duration ?: Duration(1)
        return EventSeries(
            id = seed.id,
            title = seed.name,
            eventColour = seed.colour,
            startAnchor = DateTimeAnchor.floating(date, time),
            endAnchor = DateTimeAnchor.floating(date, time.plusDuration(duration).time),
            tags = parent?.tags ?: defaultTags.tags,
            startDate = date,
            dslRule = "",
            duration = duration,
            alerts = TreeSet(
                compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id },
            ),
            visibility = ViewVisibility.ALL_INHERIT,
            declaredTime = Inheritable.Inherit,
            declaredDuration = Inheritable.Inherit,
            declaredEnd = Inheritable.Inherit,
        )
    }

    /**
     * A committed shift as an event.
     */
    fun shiftAsEvent(draft: EventDraft): EventSeries = EventSeries(
        id = draft.id,
        title = draft.title,
        eventColour = draft.eventColour,
        startAnchor = draft.startAnchorOverride
            ?: DateTimeAnchor.floating(draft.startDate, draft.startTime),
        endAnchor = draft.endAnchorOverride
            ?: DateTimeAnchor.floating(draft.startDate, draft.startTime.plusDuration(draft.duration).time),
        tags = draft.tags,
        startDate = draft.startDate,
        dslRule = draft.dslRule,
        duration = draft.duration,
        location = draft.location,
        alerts = draft.alarmNotifications,
        allDay = draft.allDay,
        visibility = draft.visibility,
    )

    /**
     * The group as its base event, with the committed shifts attached as variants for colouring.
     */
    fun groupAsBaseEvent(): EventSeries? {
        val parent = group ?: return null
        return EventSeries(
            id = parent.id,
            title = parent.title,
            eventColour = parent.eventColour,
            startAnchor = parent.startAnchorOverride
                ?: DateTimeAnchor.floating(parent.startDate, parent.startTime),
            endAnchor = parent.endAnchorOverride
                ?: DateTimeAnchor.floating(parent.startDate, parent.startTime.plusDuration(parent.duration).time),
            tags = parent.tags,
            startDate = parent.startDate,
            dslRule = parent.dslRule,
            duration = parent.duration,
            location = parent.location,
            alerts = parent.alarmNotifications,
            allDay = parent.allDay,
            kind = parent.kind,
            visibility = parent.visibility,
            // Start and duration are set only when the user stated them; otherwise inherited.
            declaredTime = if (HourField.Start in parent.statedHours) Inheritable.Set(parent.startTime) else Inheritable.Inherit,
            declaredEnd = Inheritable.of(parent.endTime),
            declaredDuration = if (HourField.Duration in parent.statedHours) Inheritable.Set(parent.duration) else Inheritable.Inherit,
        ).also {
            // The relation is set after construction, and each committed shift is attached as a
            // sibling for colouring.
            it.relation = EventRelation.GroupBase
            shifts.forEach { draft -> it.variantEvents.add(draft.asSiblingForColouring()) }
        }
    }

    // endregion

    // region Persistence

    /** Captures everything the user has stated so far in the flow. */
    fun snapshot(): GroupWizardSnapshot = GroupWizardSnapshot(
        stage = stage.name,
        groupName = groupName,
        defaultTagIds = defaultTags.tags.map { it.id },
        seeds = seeds.map { ShiftSeedSnapshot(it.id, it.name, it.colour.lightColour.hex, it.colour.darkColour.hex, it.colourIsAuto, it.code) },
        daysOffCode = daysOffCode,
        group = group?.toSnapshot(),
        defaultsForm = if (stage == WizardStage.Defaults) defaultsFormInProgress?.toSnapshot() else null,
        shifts = shifts.map { it.toSnapshot() },
        editingShiftId = editingShiftId,
        rotaMonth = rotaMonth.month,
        rotaYear = rotaMonth.year,
        rotaSelectedId = rotaSelectedId,
        allowManyPerDay = allowManyPerDay,
        rotaPointer = rotaPointer,
        colourPickedIds = colourPickedIds.toSet(),
    )

    /** Rebuilds the wizard from a persisted snapshot, re-resolving tags by id. */
    fun restore(from: GroupWizardSnapshot, tagsById: (String) -> EventTag?) {
        // focusedSeedId, returnToRotaOnSave, addingShift and erasing are not in the snapshot and
        // keep whatever values they held before restore.
        stage = WizardStage.entries.firstOrNull { it.name == from.stage } ?: WizardStage.NameShifts
        groupName = from.groupName
        seeds.clear(); seeds.addAll(from.seeds.map {
            // A hex string that fails to parse falls back to the fixed colour (158, 158, 158), so
            // one bad entry does not stop the restore.
            val light = Colour.fromHex(it.lightColourHex) ?: Colour(158, 158, 158)
            val dark = Colour.fromHex(it.darkColourHex) ?: Colour(158, 158, 158)
            ShiftSeed(it.id, it.name, ColourLightDark(light, dark), colourIsAuto = it.colourIsAuto, code = it.code)
        })
        // Stored codes are taken as they are, without passing through RotaCodes.normalise.
        daysOffCode = from.daysOffCode
        group = from.group?.toDraft(tagsById)
        defaultsFormInProgress = from.defaultsForm?.toFormState()
        replaceShifts(from.shifts.map { it.toDraft(tagsById) })
        editingShiftId = from.editingShiftId
        rotaMonth = Month(from.rotaMonth, from.rotaYear)
        rotaSelectedId = from.rotaSelectedId
        allowManyPerDay = from.allowManyPerDay
        rotaPointer = from.rotaPointer
        colourPickedIds.clear()
        colourPickedIds.addAll(from.colourPickedIds)
    }

    // endregion

    private companion object {
        /**
         * Title used when neither a typed name nor a tag gives one.
         */
        const val UnnamedGroupTitle = "Group"

        /**
         * Name of the days-off entry when checking rota codes for clashes.
         */
        const val DaysOffName = "Day Off"
    }
}
