/*
 * Describes a saved feed: where to fetch it, which keys in each item supply the title, dates,
 * times, duration and qualifier, how dates are written, and its light and dark colours.
 */
package com.ralrazo.datasource

import kotlinx.serialization.Serializable

fun toFetchableIcsUrl(url: String): String {
    return url.trim().replaceFirst(Regex("^webcal://", RegexOption.IGNORE_CASE), "https://")
}

@Serializable
data class FeedDataSource(
    val id: String,
    val tagName: String,
    val category: String,
    val lightColourHex: String,
    val darkColourHex: String,
    val url: String,
    val jsonPath: String = "",
    val titleKey: String = "",
    val dateKey: String = "",
    val dateFormat: FeedDateFormat = FeedDateFormat.ISO,
    val qualifierKey: String? = null,
    val descriptionKey: String? = null,
    val startTimeKey: String? = null,
    val endDateKey: String? = null,
    val endTimeKey: String? = null,
    val durationKey: String? = null,
    val timePattern: String? = null,
    val format: FeedSourceFormat = FeedSourceFormat.JSON,
)
