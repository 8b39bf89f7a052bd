/*
 * Holds one third-party dependency's coordinates, name, licences and optional version and website.
 */
package com.ralrazo.about

data class ThirdPartyLibrary(
    val coordinates: String,
    val name: String,
    val version: String?,
    val licences: List<Licence>,
    val website: String?,
)
