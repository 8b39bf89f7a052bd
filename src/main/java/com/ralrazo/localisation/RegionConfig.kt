package com.ralrazo.localisation

import com.ralrazo.datasource.FeedDataSource

/**
 * Region configuration — one entry per available region.
 * [defaultDataSources] lists the default feeds for the region.
 * An empty list means "no default feeds" (e.g. "Other…", or a region
 * where no public holiday registry is available yet).
 */
data class RegionConfig(
    val defaultDataSources: List<FeedDataSource>,
)
