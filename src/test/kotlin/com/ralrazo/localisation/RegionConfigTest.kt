/*
 * Checks that the Scotland region label maps to a single default bank-holiday source, with its id,
 * JSON path, category, feed and keys, and that other labels get no default sources.
 */
package com.ralrazo.localisation

import kotlin.test.Test
import kotlin.test.assertEquals

class RegionConfigTest {
    @Test
    fun ukRegionsGetTheirDivisionsBankHolidaysAndOthersNone() {
        val scotland = regionConfigFor("United Kingdom — Scotland").defaultDataSources.single()
        assertEquals("default-uk-scotland-bank-holidays", scotland.id)
        // The path selects the events array under the scotland key of the feed.
        assertEquals("$['scotland'].events[*]", scotland.jsonPath)
        assertEquals(listOf("BankHolidays", "https://www.gov.uk/bank-holidays.json", "title", "date", "notes"),
            listOf(scotland.category, scotland.url, scotland.titleKey, scotland.dateKey, scotland.descriptionKey))
        assertEquals(emptyList(), regionConfigFor("Germany").defaultDataSources)
        // The label is matched exactly, so a hyphen in place of the dash finds no sources.
        assertEquals(emptyList(), regionConfigFor("United Kingdom - Scotland").defaultDataSources)
    }
}
