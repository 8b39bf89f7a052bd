/*
 * Reads the bundled data files through the generated resource accessor and checks that each has
 * the shape its reader expects. Some tests also scan the Kotlin sources under `src/main/java`, a
 * path resolved against the working directory, and match literal keys or constructor calls there
 * against the bundled help text. Each test builds its own data, so the tests share only the two
 * file-reading helpers.
 */
package com.ralrazo

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import obnotor.composeapp.generated.resources.Res

/** The data files jobs read at run time, read through [Res] the way their readers read them. */
class BundledDataFilesTest {

    /**
     * `readBytes` suspends, so the read blocks the test thread until the bytes arrive.
     */
    private fun read(path: String): String = runBlocking { Res.readBytes(path).decodeToString() }

    private fun json(path: String) = Json.parseToJsonElement(read(path))

    private val sources = File("src/main/java")

    private fun source(relative: String) = File(sources, relative).readText()

    @Test
    fun everyHelpKeyTheCodeAsksForHasATopicPage() {
        // Every Kotlin source is read into memory once, and both regex passes below search that
        // list.
        val kotlin = sources.walk().filter { it.extension == "kt" }.map { it.readText() }.toList()
        // Keys handed straight to the help entry points name the families of keys in use; every
        // literal of one of those families counts, so keys held in enums and variables are found.
        val direct = Regex("""(?:helpTopic\w*|HelpScreenTopic|DetailScreenHelpTopic)\s*[(=]\s*"([a-z]+)\.[a-z0-9-]+"""")
        // The captured family is the part before the first dot, such as `screen` in
        // `screen.month`.
        val families = kotlin.flatMap { text -> direct.findAll(text).map { it.groupValues[1] } }.toSet()
        // A quoted literal starting with any found family and a dot counts as a key asked for.
        val keyLiteral = Regex(""""((?:${families.joinToString("|")})\.[a-z0-9-]+)"""")
        val asked = kotlin.flatMap { text -> keyLiteral.findAll(text).map { it.groupValues[1] } }.toSet()

        // HelpTopicsParser starts a page at such a heading and drops a page with no lines.
        val lines = read("files/help/topics.md").lines()
        // Headings have three or four `#` marks, followed by the backquoted id and a middle dot
        // before the title.
        val heading = Regex("""^#{3,4} `([a-z0-9.-]+)` · (.+)$""")
        val pages = lines.withIndex().mapNotNull { (i, line) ->
            val id = heading.matchEntire(line)?.groupValues?.get(1) ?: return@mapNotNull null
            val body = lines.getOrNull(i + 1).orEmpty()
            // A page counts only when the line right after its heading has text and is not another
            // heading.
            id.takeIf { body.isNotBlank() && !body.startsWith("#") }
        }.toSet()

        // These known keys guard against a scan that finds nothing and so passes without checking
        // anything.
        assertTrue("screen.month" in asked && "time.ring" in asked && "tile.repeat" in asked)
        assertEquals(emptySet(), asked - pages, "help keys without a topic page")
    }

    @Test
    fun everyGuideTheIndexNamesIsBundledAndReadMoreNamesOnlyGuides() {
        val index = source("com/ralrazo/help/HelpGuide.kt")
        // Captures the second and fourth string arguments of each `HelpGuide(...)` call as the
        // guide title and its file name.
        val guides = Regex("""HelpGuide\(\w+, "([^"]+)", "[^"]*", "([^"]+)"\)""").findAll(index)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // The index must hold exactly sixteen guides.
        assertEquals(16, guides.size)
        guides.values.forEach { file -> assertTrue(read("files/help/guides/$file").isNotBlank(), file) }

        // HelpContent.readMore finds guides by their titles in the line, so whatever is left once
        // the titles are taken out names no guide.
        val unmatched = read("files/help/topics.md").lines().filter { it.startsWith("**Read more:**") }
            .map { line ->
                guides.keys.sortedByDescending { it.length }
                    .fold(line.removePrefix("**Read more:**")) { rest, title -> rest.replace(title, "", ignoreCase = true) }
                    .trim(' ', ',')
            }
            .filter { it.isNotEmpty() }
        assertEquals(emptyList(), unmatched, "read-more text that names no guide")
    }

    @Test
    fun namesZonesAndCataloguesHoldWhatTheirReadersNeed() {
        // The English block must have months keyed "1" to "12" and all seven weekday names.
        val en = json("files/locale/month_day_names.json").jsonObject.getValue("en").jsonObject
        assertEquals((1..12).map(Int::toString).toSet(), en.getValue("months").jsonObject.keys)
        assertEquals(
            setOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"),
            en.getValue("weekdays").jsonObject.keys,
        )

        // Zone id to the middle of its zone, longitude first.
        val zones = json("files/timezones/timezone_boundaries.json").jsonObject
        assertTrue("Europe/London" in zones && "America/New_York" in zones)
        zones.forEach { (id, middle) ->
            val (lon, lat) = middle.jsonArray.map { it.jsonPrimitive.double }
            assertTrue(lon in -180.0..180.0 && lat in -90.0..90.0, id)
        }

        val observances = json("files/catalogue/observances.json").jsonObject
        assertTrue(observances.getValue("version").jsonPrimitive.int > 0)
        val entries = observances.getValue("entries").jsonArray.map { it.jsonObject }
        // Days are written as one or two digits followed by an English month abbreviation, such as
        // 25Dec.
        val day = Regex("""^\d{1,2}(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)$""")
        entries.forEach { entry -> assertTrue(day.matches(entry.getValue("day").jsonPrimitive.content), entry.toString()) }
        // Entry ids must be unique: the set of ids has to be as large as the list.
        assertEquals(entries.size, entries.map { it.getValue("id") }.toSet().size)

        val terms = json("files/catalogue/holiday_terms.json").jsonObject
        // Every term entry must have an `english` field, and a `GB` entry must exist.
        assertTrue(terms.values.all { "english" in it.jsonObject } && "GB" in terms)
    }

    @Test
    fun licencesPageAndGuestListFilesParse() {
        val about = json("files/aboutlibraries.json").jsonObject
        val licences = about.getValue("licenses").jsonObject
        val libraries = about.getValue("libraries").jsonArray.map { it.jsonObject }
        assertTrue(libraries.isNotEmpty())
        // The page keys its rows by coordinates, so a repeat would throw.
        assertEquals(libraries.size, libraries.map { it.getValue("uniqueId") }.toSet().size)
        libraries.forEach { lib ->
            val hashes = (lib.getValue("licenses") as JsonArray).map { it.jsonPrimitive.content }
            // Each library lists at least one licence, and every one it names must be a key of the
            // top-level licences map.
            assertTrue(hashes.isNotEmpty() && hashes.all { it in licences }, lib.toString())
        }

        val credits = json("files/model_credits.json").jsonObject.getValue("credits").jsonArray
        credits.forEach { credit ->
            assertTrue(listOf("name", "by", "usedFor", "licence").all { it in (credit as JsonObject) })
        }

        val wordmark = read("files/calendite_wordmark_path.txt").lines().filter { it.isNotBlank() }
        // The first non-blank line must hold exactly two numbers.
        assertEquals(2, wordmark.first().split(" ").mapNotNull { it.toFloatOrNull() }.size)
        // At least a second line is required, and it must start with `M`.
        assertTrue(wordmark.size >= 2 && wordmark[1].startsWith("M"))
    }
}
