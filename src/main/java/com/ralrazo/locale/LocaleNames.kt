/*
 * Resolves month and weekday names for a language tag from a JSON map keyed by tag. The map is
 * decoded once into a volatile field, either by ensureInitialised reading the bundled resource
 * under a mutex or by initialise with supplied text. Every lookup throws until that has happened.
 * Each lookup starts from the "en" names, overlays each fallback tag's entry from broadest to
 * narrowest, checks that all twelve months and seven weekdays are present, then picks one name.
 * Extension functions on Month, DayOfWeek and LocalDate forward to these lookups using the default
 * locale's tag.
 */
package com.ralrazo.locale

import obnotor.composeapp.generated.resources.Res
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Locale-aware month and weekday names backed by the bundled JSON catalogue.
 *
 * Call [ensureInitialised] once in the startup path before using the synchronous
 * [monthName] and [dayOfWeekName] functions. Alternatively, use [initialise] directly
 * when the JSON text is loaded by the embedding application.
 */
object LocaleNames {

    private const val resourcePath = "files/locale/month_day_names.json"
    private const val defaultLanguageTag = "en"

    /**
     * ignoreUnknownKeys makes extra fields inside an entry get skipped instead of failing
     * decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val initialiseMutex = Mutex()

    @Volatile
    private var localeEntries: Map<String, LocaleNamesOverride>? = null

    fun isInitialised(): Boolean = localeEntries != null

    suspend fun ensureInitialised() {
        // This is a fast path without the lock; the second check inside the lock stops two
        // concurrent callers from both reading the resource.
        if (isInitialised()) return
        initialiseMutex.withLock {
            if (!isInitialised()) {
                initialise(loadBundledJson())
            }
        }
    }

    /**
     * Replaces any previously loaded map. If decoding throws, the old value is kept.
     */
    fun initialise(jsonText: String) {
        localeEntries = json.decodeFromString(
            MapSerializer(String.serializer(), LocaleNamesOverride.serializer()),
            jsonText,
        )
    }

    /** For `"fr-CH-f-1996"` the fallback tags are `fr` and `fr-CH`; the parts from `f` on are ignored. */
    fun monthName(month: Month, languageTag: String = currentLanguageTag()): String =
        resolve(languageTag).months.getValue(jsonKey(month))

    fun dayOfWeekName(dayOfWeek: DayOfWeek, languageTag: String = currentLanguageTag()): String =
        resolve(languageTag).weekdays.getValue(jsonKey(dayOfWeek))

    internal fun resetForTests() {
        localeEntries = null
    }

    private suspend fun loadBundledJson(): String =
        Res.readBytes(resourcePath).decodeToString()

    private fun resolve(languageTag: String): ResolvedLocaleNames {
        val entries = requireNotNull(localeEntries) {
            "LocaleNames.ensureInitialised() must complete before requesting names"
        }
        val defaultNames = requireNotNull(entries[defaultLanguageTag]) {
            "The locale JSON must contain a complete 'en' entry"
        }

        // Copies the maps so that overlaying never alters the decoded "en" entry.
        val months = defaultNames.months.toMutableMap()
        val weekdays = defaultNames.weekdays.toMutableMap()

        // Start from the 'en' names and overlay each fallback tag, from the broadest
        // (e.g. `fr`) to the most specific (e.g. `fr-CH`), so later entries win.
        for (candidate in localeFallbackTags(languageTag)) {
            // Tags with no entry are skipped, so "de-AT" with only "de" present resolves to German
            // names.
            val localeNames = entries[candidate] ?: continue
            months.putAll(localeNames.months)
            weekdays.putAll(localeNames.weekdays)
        }

        // Validation runs on the merged maps, so a locale entry may list only the names it
        // changes. Passing these checks also guarantees that getValue in the callers finds its
        // key.
        validateResolvedMonths(months, languageTag)
        validateResolvedWeekdays(weekdays, languageTag)
        return ResolvedLocaleNames(months = months, weekdays = weekdays)
    }

    private fun validateResolvedMonths(months: Map<String, String>, languageTag: String) {
        val hasAllMonths = (1..12).all { months.containsKey(it.toString()) }
        check(hasAllMonths) {
            "Locale '$languageTag' does not resolve all 12 month names"
        }
    }

    private fun validateResolvedWeekdays(weekdays: Map<String, String>, languageTag: String) {
        val hasAllWeekdays = DayOfWeek.entries.all { weekdays.containsKey(jsonKey(it)) }
        check(hasAllWeekdays) {
            "Locale '$languageTag' does not resolve all seven weekday names"
        }
    }
}

/**
 * For example, "zh_hant_tw" gives [zh, zh-Hant, zh-Hant-TW] and "es-419" gives [es, es-419]. A
 * blank tag, or one starting with "x-", gives an empty list, which leaves only the "en" names.
 */
private fun localeFallbackTags(languageTag: String): List<String> {
    // Only the parts before the first single-character subtag (an extension or
    // private-use marker) form the locale hierarchy used for fallback.
    val parts = languageTag
        .trim()
        .replace('_', '-')
        .split('-')
        .filter(String::isNotBlank)
        .takeWhile { part -> part.length != 1 }
    if (parts.isEmpty()) return emptyList()

    // The first part is lowercased. Four letters are title-cased as a script, two letters
    // upper-cased as a region, three digits kept, and anything else lowercased. So "EN-gb" becomes
    // "en-GB" and matches keys written in that form.
    val normalisedParts = parts.mapIndexed { index, part ->
        when {
            index == 0 -> part.lowercase(Locale.ROOT)
            part.length == 4 && part.all(Char::isLetter) -> part
                .lowercase(Locale.ROOT)
                .replaceFirstChar { it.titlecase() }
            part.length == 2 && part.all(Char::isLetter) -> part.uppercase(Locale.ROOT)
            part.length == 3 && part.all(Char::isDigit) -> part
            else -> part.lowercase(Locale.ROOT)
        }
    }
    // Each prefix of the parts is one tag, so there are as many tags as parts.
    return (1..normalisedParts.size).map { count ->
        normalisedParts.take(count).joinToString("-")
    }
}

/**
 * These strings must match the weekday keys in each JSON entry.
 */
private fun jsonKey(dayOfWeek: DayOfWeek): String = when (dayOfWeek) {
    DayOfWeek.MONDAY -> "monday"
    DayOfWeek.TUESDAY -> "tuesday"
    DayOfWeek.WEDNESDAY -> "wednesday"
    DayOfWeek.THURSDAY -> "thursday"
    DayOfWeek.FRIDAY -> "friday"
    DayOfWeek.SATURDAY -> "saturday"
    DayOfWeek.SUNDAY -> "sunday"
}

/**
 * The ordinal is zero-based, so JANUARY gives "1", matching the 1..12 check.
 */
private fun jsonKey(month: Month): String = month.ordinal.plus(1).toString()

fun Month.name(): String = LocaleNames.monthName(this)

fun Month.name(languageTag: String): String = LocaleNames.monthName(this, languageTag)

fun DayOfWeek.name(): String = LocaleNames.dayOfWeekName(this)

fun DayOfWeek.name(languageTag: String): String = LocaleNames.dayOfWeekName(this, languageTag)

fun LocalDate.monthName(): String = month.name()

fun LocalDate.dayOfWeekName(): String = dayOfWeek.name()
