@file:JvmName("RegionConfigKt")

package com.ralrazo.localisation

import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.datasource.FeedDateFormat

/**
 * Returns the configuration for [region], or one without default feeds
 * when the region is not known.
 */
fun regionConfigFor(region: String): RegionConfig =
    REGION_CONFIGS[region] ?: RegionConfig(emptyList())

/**
 * Keys must match the region string exactly, including the "—" and "…" characters. A misspelt key
 * is not an error: regionConfigFor falls back to no default feeds. The explicit empty entries give
 * the same result as an absent key. The three UK entries share one URL and differ only in ID and
 * division key.
 */
private val REGION_CONFIGS: Map<String, RegionConfig> = mapOf(
    "United Kingdom — England & Wales" to RegionConfig(
        defaultDataSources = listOf(
            ukBankHolidays("default-uk-ew-bank-holidays", "england-and-wales"),
        ),
    ),
    "United Kingdom — Scotland" to RegionConfig(
        defaultDataSources = listOf(
            ukBankHolidays("default-uk-scotland-bank-holidays", "scotland"),
        ),
    ),
    "United Kingdom — Northern Ireland" to RegionConfig(
        defaultDataSources = listOf(
            ukBankHolidays("default-uk-ni-bank-holidays", "northern-ireland"),
        ),
    ),
    // Regions that currently have no default feeds available.
    // An empty DataSource list means "no default feeds" for this region.
    "Republic of Ireland" to RegionConfig(defaultDataSources = emptyList()),
    "United States" to RegionConfig(defaultDataSources = emptyList()),
    "Canada" to RegionConfig(defaultDataSources = emptyList()),
    "Australia" to RegionConfig(defaultDataSources = emptyList()),
    "New Zealand" to RegionConfig(defaultDataSources = emptyList()),
    "Germany" to RegionConfig(defaultDataSources = emptyList()),
    "France" to RegionConfig(defaultDataSources = emptyList()),
    "Spain" to RegionConfig(defaultDataSources = emptyList()),
    "Other…" to RegionConfig(defaultDataSources = emptyList()),
)

// ── Private feed factory helpers ──────────────────────────────────────────

/**
 * Builds a [FeedDataSource] for UK government bank holidays from
 * https://www.gov.uk/bank-holidays.json.
 *
 * @param id        Stable ID of the feed.
 * @param division  JsonPath key inside the response: "england-and-wales",
 *                  "scotland", or "northern-ireland".
 */
private fun ukBankHolidays(id: String, division: String) = FeedDataSource(
    id  = id,
    tagName             = "Bank Holidays",
    category            = "BankHolidays",
    darkColourHex       = "#DC2626",
    lightColourHex      = "#EF4444",
    url                 = "https://www.gov.uk/bank-holidays.json",
    jsonPath            = "$['$division'].events[*]",
    titleKey            = "title",
    dateKey             = "date",
    dateFormat          = FeedDateFormat.ISO,
    descriptionKey      = "notes",
)
