package com.ralrazo.categories

/**
 * The engines as a searchable catalogue, built from [engineEntries].
 */
object EngineCatalogue : ListCatalogue(
    version = 2,
    entries = engineEntries(),
)
