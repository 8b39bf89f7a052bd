/*
 * Checks the generated resource accessors against the packaged files. Every drawable and font
 * listed in Res must load and decode, and a few strings must read back as known English text.
 * runBlocking is needed because the resource reads suspend.
 */
package obnotor.composeapp.generated.resources

import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.decodeToImageVector
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ResourcesTest {
    private val environment = getSystemResourceEnvironment()

    @Test
    fun everyDeclaredDrawableLoadsAndDecodes() = runBlocking {
        for ((name, drawable) in Res.allDrawableResources) {
            val bytes = getDrawableResourceBytes(environment, drawable)
            // Names starting with browser_ are decoded as bitmaps; all others are decoded as
            // vectors, which pass only if the root group has at least one child.
            if (name.startsWith("browser_")) {
                assertTrue(bytes.decodeToImageBitmap().width > 0, name)
            } else {
                assertTrue(bytes.decodeToImageVector(Density(1f)).root.iterator().hasNext(), name)
            }
        }
    }

    @Test
    fun everyDeclaredFontLoadsAsATypeface() = runBlocking {
        for ((name, font) in Res.allFontResources) {
            val bytes = getFontResourceBytes(environment, font)
            // Skia parses the bytes; the font passes only if a typeface comes back with a
            // non-empty family name.
            val typeface = FontMgr.default.makeFromData(Data.makeFromBytes(bytes))
            assertTrue(typeface != null && typeface.familyName.isNotEmpty(), name)
        }
    }

    @Test
    fun stringsReadTheirOwnLine() = runBlocking {
        assertEquals("Edit", getString(Res.string.edit))
        assertEquals("Delete", getString(Res.string.delete))
        assertEquals("Use their date", getString(Res.string.date_choice_theirs))
        // Fixes the number of string resources at 9, so adding or removing a string must also
        // change this number.
        assertEquals(9, Res.allStringResources.size)
    }
}
