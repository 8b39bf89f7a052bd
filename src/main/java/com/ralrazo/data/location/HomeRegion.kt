package com.ralrazo.data.location

import com.ralrazo.locale.currentLanguageTag
import com.ralrazo.location.GeoLocation
import kotlinx.datetime.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Pure decision logic for the "Home region" setting: gives the app a sensible
 * starting coordinate ([coldStart]/[bias]) and a summary of what it has
 * learned ([HomeArea]), without touching the OS location service.
 *
 * Picks are only learned through [record], and suggestions are biased through
 * [bias].
 */
object HomeRegion {

    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes, instead of failing
     * and being treated as empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Fallback used when [coldStart] finds no known country centroid. */
    private val DEFAULT = GeoLocation(54.0, -2.0)

    /** Rough geographic centroid for each country this app knows. Used only
     *  when no picks have been recorded yet. */
    private val COUNTRY_CENTROIDS: Map<String, GeoLocation> = mapOf(
        "GB" to GeoLocation(54.0, -2.0), "IE" to GeoLocation(53.4, -8.0),
        "FR" to GeoLocation(46.6, 2.4), "DE" to GeoLocation(51.2, 10.4),
        "ES" to GeoLocation(40.2, -3.7), "PT" to GeoLocation(39.6, -8.0),
        "IT" to GeoLocation(42.8, 12.6), "NL" to GeoLocation(52.2, 5.3),
        "BE" to GeoLocation(50.6, 4.7), "CH" to GeoLocation(46.8, 8.2),
        "AT" to GeoLocation(47.6, 14.1), "SE" to GeoLocation(62.0, 15.0),
        "NO" to GeoLocation(64.5, 12.0), "DK" to GeoLocation(56.0, 9.5),
        "FI" to GeoLocation(64.0, 26.0), "PL" to GeoLocation(52.0, 19.1),
        "US" to GeoLocation(39.5, -98.4), "CA" to GeoLocation(56.1, -106.3),
        "MX" to GeoLocation(23.6, -102.5), "BR" to GeoLocation(-14.2, -51.9),
        "AU" to GeoLocation(-25.3, 133.8), "NZ" to GeoLocation(-41.5, 172.8),
        "IN" to GeoLocation(22.6, 79.0), "JP" to GeoLocation(36.2, 138.3),
        "CN" to GeoLocation(35.9, 104.2), "ZA" to GeoLocation(-29.0, 24.0),
        "AE" to GeoLocation(24.0, 54.0),
    )

    /** Display name for each country in [COUNTRY_CENTROIDS]. */
    private val COUNTRY_NAMES: Map<String, String> = mapOf(
        "GB" to "the United Kingdom", "IE" to "Ireland", "FR" to "France", "DE" to "Germany",
        "ES" to "Spain", "PT" to "Portugal", "IT" to "Italy", "NL" to "the Netherlands",
        "BE" to "Belgium", "CH" to "Switzerland", "AT" to "Austria", "SE" to "Sweden",
        "NO" to "Norway", "DK" to "Denmark", "FI" to "Finland", "PL" to "Poland",
        "US" to "the United States", "CA" to "Canada", "MX" to "Mexico", "BR" to "Brazil",
        "AU" to "Australia", "NZ" to "New Zealand", "IN" to "India", "JP" to "Japan",
        "CN" to "China", "ZA" to "South Africa", "AE" to "the United Arab Emirates",
    )

    /** A curated IANA-timezone-to-country mapping. A timezone missing here
     *  falls through to locale-based detection inside [coldStartCountry]. */
    private val TIMEZONE_TO_COUNTRY: Map<String, String> = mapOf(
        "Europe/London" to "GB", "Europe/Dublin" to "IE", "Europe/Paris" to "FR",
        "Europe/Berlin" to "DE", "Europe/Madrid" to "ES", "Europe/Lisbon" to "PT",
        "Europe/Rome" to "IT", "Europe/Amsterdam" to "NL", "Europe/Brussels" to "BE",
        "Europe/Zurich" to "CH", "Europe/Vienna" to "AT", "Europe/Stockholm" to "SE",
        "Europe/Oslo" to "NO", "Europe/Copenhagen" to "DK", "Europe/Helsinki" to "FI",
        "Europe/Warsaw" to "PL", "America/New_York" to "US", "America/Chicago" to "US",
        "America/Denver" to "US", "America/Los_Angeles" to "US", "America/Toronto" to "CA",
        "America/Vancouver" to "CA", "America/Mexico_City" to "MX", "America/Sao_Paulo" to "BR",
        "Australia/Sydney" to "AU", "Australia/Melbourne" to "AU", "Australia/Perth" to "AU",
        "Pacific/Auckland" to "NZ", "Asia/Kolkata" to "IN", "Asia/Tokyo" to "JP",
        "Asia/Shanghai" to "CN", "Asia/Dubai" to "AE", "Africa/Johannesburg" to "ZA",
    )

    /**
     * Cold-start bias: the centroid of the country inferred by
     * [coldStartCountry], or [DEFAULT] when no centroid is known for it.
     */
    fun coldStart(
        timeZoneId: String = TimeZone.currentSystemDefault().id,
        languageTag: String = currentLanguageTag(),
    ): GeoLocation = coldStartCountry(timeZoneId, languageTag)?.let { COUNTRY_CENTROIDS[it] } ?: DEFAULT

    /**
     * Infers a country code from [timeZoneId], falling back to the region
     * subtag of [languageTag] when it is two letters long, or `null`.
     */
    fun coldStartCountry(
        timeZoneId: String = TimeZone.currentSystemDefault().id,
        languageTag: String = currentLanguageTag(),
    ): String? = TIMEZONE_TO_COUNTRY[timeZoneId]
        ?: languageTag.substringAfter('-', "").substringBefore('-').uppercase().takeIf { it.length == 2 }

    /**
     * A summary of what [storedJson] has learned so far: the bias coordinate,
     * whether any picks exist, and the cold-start country.
     */
    fun area(storedJson: String?): HomeArea = HomeArea(
        point = bias(storedJson),
        learned = decode(storedJson).isNotEmpty(),
        countryCode = coldStartCountry(),
    )

    /** Display name for [code], e.g. `"France"`, or `null` for an
     *  unrecognised code. */
    fun countryName(code: String): String? = COUNTRY_NAMES[code.uppercase()]

    /**
     * Bias coordinate for the places autocomplete. With no recorded picks it
     * is [coldStart]; otherwise it is the coordinate-wise median of the
     * stored picks, so a single far-off pick barely moves it.
     */
    fun bias(
        storedJson: String?,
        coldStart: GeoLocation = coldStart(),
    ): GeoLocation {
        val picks = decode(storedJson)
        // The cold-start coordinate is used only while no picks are stored.
        if (picks.isEmpty()) return coldStart
        // Latitude and longitude are medians taken separately, so the result need not match any
        // recorded pick.
        return GeoLocation(
            latitude = picks.map { it.lat }.median(),
            longitude = picks.map { it.lon }.median(),
        )
    }

    /**
     * Append [pick] to the recorded picks in [storedJson] (a JSON
     * [HomeRegionPicks]) and serialize back to JSON, keeping only the
     * [sampleSize] most recent picks.
     */
    fun record(
        storedJson: String?,
        pick: GeoLocation,
        sampleSize: Int,
    ): String {
        // New picks go last, so takeLast drops the oldest. With 5 stored and sampleSize 5, the
        // first is dropped. A sampleSize of 0 keeps nothing, and a negative one throws.
        val updated = (decode(storedJson) + PickPoint(pick.latitude, pick.longitude))
            .takeLast(sampleSize)
        // Default values are not encoded by default, so an empty list is written as `{}`, which
        // decode reads back as no picks.
        return json.encodeToString(HomeRegionPicks(updated))
    }

    private fun decode(raw: String?): List<PickPoint> {
        // A null or blank value means nothing has been recorded yet.
        if (raw.isNullOrBlank()) return emptyList()
        // Corrupt or unreadable stored JSON counts as no picks, so bias falls back to cold start
        // and the next record overwrites it with a fresh list.
        return runCatching { json.decodeFromString<HomeRegionPicks>(raw).picks }
            .getOrDefault(emptyList())
    }

    private fun List<Double>.median(): Double {
        val sorted = sorted()
        val n = sorted.size
        // For [1, 5, 9] this gives 5. For [1, 3, 5, 9] it gives (3 + 5) / 2 = 4. An empty list
        // would throw, so callers must pass at least one value.
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }

    /**
     * The default lets `{}` decode as an empty pick list.
     */
    @Serializable
    private data class HomeRegionPicks(val picks: List<PickPoint> = emptyList())

    /**
     * The property names lat and lon are the stored JSON keys. Renaming them stops existing data
     * from decoding.
     */
    @Serializable
    private data class PickPoint(val lat: Double, val lon: Double)
}
