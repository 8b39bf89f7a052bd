package com.ralrazo.nl.draft

import com.ralrazo.helper.IdGenerator
import com.ralrazo.helper.Uuid
import com.ralrazo.ui.new_event.NewEventFormState
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Builds a form the person reviews from a calendar item.
 *
 * Ids for the form are minted through [ids].
 */
class CalendarItemParser(private val ids: IdGenerator = Uuid) {

    /** Unknown keys are ignored rather than rejected. */
    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }

    fun parse(json: String, today: LocalDate, zone: TimeZone = TimeZone.currentSystemDefault()): Result<ParsedDraft> {
        val item = try {
            JSON.decodeFromString<CalendarItemJson>(json)
        } catch (e: SerializationException) {
            return Result.failure(NothingUnderstoodException("Not a calendar item: ${e.message}"))
        } catch (e: IllegalArgumentException) {
            // Catches argument errors from decoding that are not serialization errors, so they
            // fail the same way.
            return Result.failure(NothingUnderstoodException("Not a calendar item: ${e.message}"))
        }

        return draft(item, today, zone)
    }

    /**
     * For when the text has already been turned into a [CalendarItemJson].
     * Fails if the item comes from a newer schema or says nothing usable.
     */
    fun draft(item: CalendarItemJson, today: LocalDate, zone: TimeZone = TimeZone.currentSystemDefault()): Result<ParsedDraft> {
        // Schemas up to 2 are read. Later ones are refused rather than half understood, since
        // unknown keys are dropped silently while decoding.
        if (item.schemaVersion > 2) {
            return Result.failure(NothingUnderstoodException("Made by a newer version (schema ${item.schemaVersion})"))
        }
        if (item.saysNothing()) {
            return Result.failure(NothingUnderstoodException("Nothing in it could be used"))
        }

        val caveats = mutableListOf<String>()
        // DraftBuild adds caveats to this list as it fills the form. Repeats are removed when the
        // result is built.
        val form: NewEventFormState = DraftBuild(item, today, zone, ids, caveats).form()
        return Result.success(
            ParsedDraft(
                form,
                caveats.distinct(),
                item.tags.said(),
                item.links.said(),
                item.phones.said(),
            ),
        )
    }

    /** Trimmed, without empty entries and without duplicates. */
    private fun List<String>.said(): List<String> =
        map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * True only when every field that could shape the event is absent or blank. Tags, links and
     * phones alone never make an item usable.
     */
    private fun CalendarItemJson.saysNothing() =
        title.isNullOrBlank() && startDate == null && startDateChoices == null &&
            time.isNullOrBlank() && originalTime.isNullOrBlank() &&
            durationMinutes == null && dslRule.isBlank() && spanEndDate == null &&
            location.isNullOrBlank() && alerts.isNullOrEmpty()
}
