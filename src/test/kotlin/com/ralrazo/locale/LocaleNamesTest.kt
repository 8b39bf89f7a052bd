/*
 * Checks month and weekday names by locale tag. It first uses the bundled catalogue and its
 * fallbacks, then a catalogue built in the test, where a tag's partial entry replaces only some
 * names of the tag it falls back to. LocaleNames holds global state, so the second test resets it
 * before and after, and a lookup throws IllegalArgumentException while no names are loaded.
 */
package com.ralrazo.locale

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.Month
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LocaleNamesTest {
    @Test
    fun bundledNamesLoadAndFallBackTagByTag() {
        // The bundled names have to be loaded before any lookup.
        runBlocking { LocaleNames.ensureInitialised() }
        assertEquals("January", Month.JANUARY.name("en"))
        assertEquals("Sunday", DayOfWeek.SUNDAY.name("en-GB"))
        // Tags the catalogue lacks, blank ones and extension parts fall back to English.
        assertEquals("March", Month.MARCH.name("fr_CH-u-ca-gregory"))
        assertEquals("March", Month.MARCH.name(""))
        assertEquals("Saturday", DayOfWeek.SATURDAY.name("x-private"))
    }

    @Test
    fun partialEntriesOverlayEnglishAndNamesNeedLoading() {
        LocaleNames.resetForTests()
        // After the reset nothing is loaded, so even English throws.
        assertFailsWith<IllegalArgumentException> { Month.MAY.name("en") }
        // English gets all twelve months as m1 to m12 and each weekday keyed by its lower-case
        // name; xx supplies only May and xx-YY only June.
        val english = """{"en":{"months":{${(1..12).joinToString(",") { "\"$it\":\"m$it\"" }}},
            "weekdays":{${DayOfWeek.entries.joinToString(",") { "\"${it.name.lowercase()}\":\"${it.name}\"" }}}},
            "xx":{"months":{"5":"Five"}}, "xx-YY":{"months":{"6":"Six"}}}"""
        LocaleNames.initialise(english)
        // Tags match whatever their case: May comes from xx, June from xx-YY, and July falls
        // through to English.
        assertEquals(listOf("Five", "Six", "m7"), listOf(Month.MAY, Month.JUNE, Month.JULY).map { it.name("xx-yy") })
        // A parent tag does not take names from its child.
        assertEquals("m6", Month.JUNE.name("xx"))
        // initialise replaces the catalogue; this one has no English entry.
        LocaleNames.initialise("""{"xx":{"months":{"1":"One"}}}""")
        // With no English to lay over, even the name that xx supplies is refused.
        assertFailsWith<IllegalArgumentException> { Month.JANUARY.name("xx") }
        LocaleNames.resetForTests()
    }
}
