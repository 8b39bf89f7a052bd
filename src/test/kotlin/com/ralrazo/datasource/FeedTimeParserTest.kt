package com.ralrazo.datasource

import kotlin.test.Test
import kotlin.test.assertEquals

/** Telling a feed's time format from sample values. */
class FeedTimeParserTest {

    @Test
    fun epochMillisecondsAreToldFromSeconds() {
        assertEquals("UNIX", detectTimePattern(listOf("1767261600", "1767265200")))
        assertEquals("UNIX_MS", detectTimePattern(listOf("1767261600000", "1767265200000")))
    }
}
