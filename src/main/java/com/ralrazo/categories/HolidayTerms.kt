package com.ralrazo.categories

import com.ralrazo.language.titleCase
import com.ralrazo.locale.currentLanguageTag
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Each place's word for a day off, in English and optionally in the place's own language.
 * A day tagged [DayOffTag] is described by that word.
 *
 * The term list is read once by [prepare] and then kept; [tagFor] returns null until it
 * has been read.
 */
class HolidayTerms(private val read: suspend () -> ByteArray) {

    private var terms: Map<String, Term>? = null

    /** One place's word for its day off. */
    @Serializable
    private class Term(
        val english: String,
        val native: String? = null,
        val language: String? = null,
        val otherNames: List<String> = emptyList(),
    )

    /** Reads the term list. Once it has been read, calling it again returns at once. */
    suspend fun prepare() {
        /**
         * A failed read leaves an empty map, which also counts as read, so the list is never read
         * again.
         */
        if (terms != null) return
        terms = try {
            JSON.decodeFromString(
                MapSerializer(String.serializer(), Term.serializer()),
                read().decodeToString(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // A missing or unreadable term list leaves no names instead of failing.
            emptyMap()
        }
    }

    /** The tag for [place], named in the device's language where the term has it. Null if not read yet or [place] has no term. */
    fun tagFor(place: String, languageTag: String = currentLanguageTag()): DayOffTag? {
        val terms = this.terms ?: return null
        val term = terms[place] ?: return null
        val english = titleCase(term.english, "en")
        // The native name, title-cased in its own language, only where it differs from the English one.
        val native = term.native?.let { titleCase(it, term.language ?: "en") }?.takeIf { it != english }
        // The native name leads when its language is the device's language.
        val language = languageTag.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
        val own = native != null && term.language?.lowercase(Locale.ROOT) == language
        // own is true only when native is non-null.
        val name = if (own) native!! else english
        val others = buildList {
            add(if (own) english else native)
            addAll(term.otherNames)
        }.filterNotNull().distinct().filterNot { it == name }
        return DayOffTag(name, others)
    }

    companion object {
        /** Resource path of the term list. */
        const val RESOURCE_PATH: String = "files/catalogue/holiday_terms.json"

        /**
         * Fields in the term list beyond those of Term are skipped instead of failing the decode.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
