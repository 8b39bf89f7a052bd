package com.ralrazo.categories

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fixed-calendar observances offered as pickable events, read from a bundled JSON asset.
 *
 * A missing or corrupt asset yields an empty catalogue rather than a crash.
 */
class ObservanceCatalogue(
    private val read: suspend () -> ByteArray,
    private val engineNames: Set<String> =
        EngineCatalogue.entries.mapTo(HashSet()) { it.name.lowercase() },
) : Catalogue {

    @Serializable
    private class File(
        val version: Int,
        val entries: List<Entry>,
    )

    @Serializable
    private class Entry(
        val id: String,
        val name: String,
        val day: String,
        val aliases: List<String> = emptyList(),
        val places: List<String> = emptyList(),
        val publicIn: List<String> = emptyList(),
    )

    private var loaded: ListCatalogue? = null

    // Before prepare() runs, the catalogue reads as empty with version 0.
    override val version: Int get() = loaded?.version ?: 0
    override val entries: List<CatalogueEntry> get() = loaded?.entries ?: emptyList()
    override fun byId(id: String): CatalogueEntry? = loaded?.byId(id)

    override suspend fun prepare() {
        if (loaded != null) {
            return
        }
        // Any failure other than cancellation in reading, UTF-8 decoding or JSON parsing yields
        // an empty version-0 catalogue. It is still stored, so later calls never retry.
        val parsed = runCatching { parse(read().decodeToString()) }
            .getOrElse {
                if (it is CancellationException) throw it
                ListCatalogue(version = 0, entries = emptyList())
            }
        loaded = parsed
    }

    private fun parse(text: String): ListCatalogue {
        val file = JSON.decodeFromString(File.serializer(), text)
        // Ids gain an "observance:" prefix, so "x" becomes "observance:x". The engine-name match
        // ignores case.
        val entries = file.entries
            // Entries without places whose name the engine already knows are left out.
            .filterNot { entry ->
                entry.places.isEmpty() && engineNames.contains(entry.name.lowercase())
            }
            .map { entry ->
                CatalogueEntry(
                    id = "observance:${entry.id}",
                    name = entry.name,
                    dayRule = entry.day,
                    aliases = entry.aliases,
                    places = entry.places.toSet(),
                    publicIn = entry.publicIn.toSet(),
                )
            }
        return ListCatalogue(file.version, entries)
    }

    companion object {
        /** Path of the bundled catalogue asset. */
        const val RESOURCE_PATH = "files/catalogue/observances.json"

        /**
         * Without ignoreUnknownKeys, an extra asset field would fail the parse and empty the
         * catalogue.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Matched on exact text, dash included; any other region gives an empty set.
 */
fun placesForRegion(region: String): Set<String> = when (region) {
    "United Kingdom — England & Wales" -> setOf("GB", "GB-ENG", "GB-WLS", "GB-CON", "GB-SSX")
    "United Kingdom — Scotland" -> setOf("GB", "GB-SCT")
    "United Kingdom — Northern Ireland" -> setOf("GB", "GB-NIR")
    "Australia" -> setOf("AU")
    "Canada" -> setOf("CA")
    "New Zealand" -> setOf("NZ")
    "Republic of Ireland" -> setOf("IE")
    "United States" -> setOf("US")
    "France" -> setOf("FR")
    "Germany" -> setOf("DE")
    "Spain" -> setOf("ES")
    else -> emptySet()
}
