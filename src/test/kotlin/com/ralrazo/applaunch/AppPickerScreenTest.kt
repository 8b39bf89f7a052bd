/*
 * Checks appSections, which filters installed apps by a label query and groups the matches under
 * their first letter. Apps whose label starts with a digit go under #, which sorts ahead of
 * letters, and grouping ignores case.
 */
package com.ralrazo.applaunch

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.test.Test
import kotlin.test.assertEquals

class AppPickerScreenTest {
    private fun app(label: String) = InstalledApp("id.$label", label, ImageBitmap(1, 1))

    @Test
    fun appsAreFilteredAndGroupedByFirstLetter() {
        val apps = listOf(app("mail"), app("Maps"), app("Calculator"), app("2048"))

        val all = appSections(apps, "")
        assertEquals(listOf("#", "C", "M"), all.map { it.key })
        assertEquals(listOf("mail", "Maps"), all.last().apps.map { it.label })

        // The query matches anywhere in the label, ignoring case and surrounding spaces.
        val found = appSections(apps, " MA ")
        assertEquals(listOf("M"), found.map { it.key })
        assertEquals(listOf("mail", "Maps"), found.single().apps.map { it.label })

        // When nothing matches, no sections are returned, rather than empty ones.
        assertEquals(emptyList(), appSections(apps, "zzz"))
    }
}
