package com.ralrazo.categories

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
