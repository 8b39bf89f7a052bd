/*
 * Checks the shared Logger. Debug lines reach its history only while developer mode is on;
 * warnings and errors always do. Each line records its event id, calling class, method and file,
 * the exception text and the data. developerMode is a swappable function that is saved when the
 * test is built and put back after each test. Lines are filtered by this test's tag because
 * Logger.history is shared.
 */
package com.ralrazo.logger

import dev.diagnostics.LogLevel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LoggerTest {
    /**
     * The function in place before the test, put back by restore.
     */
    private val before = LoggerConfiguration.developerMode

    @AfterTest
    fun restore() {
        LoggerConfiguration.developerMode = before
    }

    /**
     * Only lines with this test's tag count, since other code may log to the same history.
     */
    private fun lines() = Logger.history.snapshot().filter { it.tag == "LoggerTest" }

    @Test
    fun `debug lines are kept only in developer mode, warnings and errors always`() {
        Logger.history.clear()
        // The setting is a function read at each log call, so switching it between calls changes
        // what is kept.
        LoggerConfiguration.developerMode = { false }
        Logger.debug("LoggerTest", "hidden")
        Logger.warning("LoggerTest", "warned")
        Logger.error("LoggerTest", "failed")
        LoggerConfiguration.developerMode = { true }
        Logger.debug("LoggerTest", "shown")

        // Lines keep the order of the calls, and the debug line written with developer mode off is
        // missing.
        assertEquals(listOf("warned", "failed", "shown"), lines().map { it.message })
        assertEquals(listOf(LogLevel.WARNING, LogLevel.ERROR, LogLevel.DEBUG), lines().map { it.level })
    }

    @Test
    fun `a line carries its event, call site, throwable and data`() {
        Logger.history.clear()
        // The data map is expected to be stored as tries=2.
        Logger.warning("LoggerTest", "saved", mapOf("tries" to 2), IllegalStateException("disk gone"), eventId = "ev-1")

        val line = lines().single()
        assertEquals("ev-1", line.filterTag)
        // The call site is the test's own method and file, not the Logger's.
        assertEquals(LoggerTest::class.java.name, line.className)
        assertTrue(line.methodName!!.startsWith("a line carries"))
        assertEquals("LoggerTest.kt", line.fileName)
        // The exception text starts with the class name and message.
        assertTrue(line.exception!!.startsWith("java.lang.IllegalStateException: disk gone"))
        assertEquals("tries=2", line.data)
    }
}
