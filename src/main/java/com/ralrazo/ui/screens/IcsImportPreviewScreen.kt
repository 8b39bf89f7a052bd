/*
 * Turns a calendar-file import result into a preview screen. The entry composable reads the theme
 * locals and splits the result into its Found or Failed case. From that it derives an event count,
 * up to five sample titles and a categories sentence. It passes these, with CalendarState's
 * confirm and cancel callbacks, to a stateless body. The body chooses between a confirm branch and
 * an error branch only by whether the count is null. icsCategoriesLine and namesShown build the
 * categories sentence, and two previews render the body with fixed values, one for each branch.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ics.IcsFileImportResult
import com.ralrazo.ics.icsCategoriesNeedingTags
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The import-preview screen for a picked calendar file: the number of events found, a few of their
 * titles and how the file's categories become tags, with Import and Cancel.
 */
@Composable
fun IcsImportPreviewScreen(state: CalendarState, result: IcsFileImportResult) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // Any result other than Found leaves found null, so eventCount is null and the body shows the
    // error branch. If that result is not Failed either, errorMessage is also null and the body
    // falls back to its generic message.
    val found = result as? IcsFileImportResult.Found
    // When the result is not Found this list is empty, so icsCategoriesLine gets a count of zero
    // and returns null, and no categories line is shown.
    val categories = found?.categories ?: emptyList()
    // Blank titles are dropped before distinct and take(5), so blanks and repeats never use up one
    // of the five slots; titles A, blank, A, B give A, B. Both callbacks are bound references to
    // the same state object.
    IcsImportPreviewContent(
        colors = colors, inter = inter, headerFont = headerFont,
        eventCount = found?.events?.size,
        sampleTitles = found?.events?.map { it.title }?.filter { it.isNotBlank() }?.distinct()?.take(5) ?: emptyList(),
        errorMessage = (result as? IcsFileImportResult.Failed)?.message,
        categoriesLine = icsCategoriesLine(categories.size, icsCategoriesNeedingTags(categories, state.tags)),
        onImport = state::confirmIcsFileImportPreview,
        onCancel = state::cancelIcsFileImportPreview,
    )
}

/**
 * Stateless body of the preview screen. A null [eventCount] shows the error branch with
 * [errorMessage] and only a Close button.
 */
@Composable
internal fun IcsImportPreviewContent(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    eventCount: Int?,
    sampleTitles: List<String>,
    errorMessage: String?,
    categoriesLine: String?,
    onImport: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow calls onCancel, just as the Cancel and Close buttons do, so every way
            // of leaving the screen goes through one callback.
            Text(text = "‹", modifier = Modifier.clickable(onClick = onCancel)
                .padding(end = 12.dp, top = 4.dp, bottom = 4.dp), color = colors.accent,
                fontSize = 28.sp, fontFamily = inter)
            Text(text = "Import Calendar", fontFamily = headerFont, fontSize = 34.sp,
                fontWeight = FontWeight.Bold, color = colors.text)
        }
        Spacer(Modifier.height(28.dp))

        // A count of zero still counts as found: it shows "Found 0 events" and still offers
        // Import. A count of 1 drops the plural s.
        if (eventCount != null) {
            Text(
                text = "Found $eventCount event${if (eventCount == 1) "" else "s"} in this file.",
                fontFamily = inter, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = colors.text,
            )
            if (sampleTitles.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Such as: " + sampleTitles.joinToString(", "),
                    fontFamily = inter, fontSize = 13.sp, color = colors.muted,
                )
            }
            if (categoriesLine != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = categoriesLine,
                    fontFamily = inter, fontSize = 13.sp, color = colors.muted,
                )
            }

            // The weighted spacer takes up the remaining height, which pins the button row to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                    border = androidx.compose.foundation.BorderStroke(1.dp, colors.border),
                ) { Text("Cancel", fontFamily = inter, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                Button(
                    onClick = onImport,
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                ) {
                    // This label takes its color from LocalCalendarColors, not from the colors
                    // parameter, so it follows the provided theme even if a caller passes
                    // different colors.
                    Text("Import", fontFamily = inter, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = LocalCalendarColors.current.onAccent)
                }
            }
        } else {
            // Nothing to confirm: say what went wrong and offer only a way out.
            Text(
                text = errorMessage ?: "Something went wrong reading that file.",
                fontFamily = inter, fontSize = 15.sp, color = colors.text,
            )
            Spacer(Modifier.weight(1f))
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp).height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                border = androidx.compose.foundation.BorderStroke(1.dp, colors.border),
            ) { Text("Close", fontFamily = inter, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Says that the file's categories become tags on its events, plus which new tags will be made
 *  (up to five named, the rest counted) or that all of them already exist. Null when the file has
 *  no categories. */
fun icsCategoriesLine(categoryCount: Int, newTagNames: List<String>): String? {
    // Zero categories returns null, and the body then skips both the line and its spacer.
    if (categoryCount == 0) return null
    val become = if (categoryCount == 1) "The category in this file becomes a tag on its events."
        else "The $categoryCount categories in this file become tags on its events."
    // The empty case is checked first and reuses categoryCount to pick singular or plural wording.
    // For example, a count of 3 with new names [Work] gives "The 3 categories in this file become
    // tags on its events. 1 new tag will be made: Work."
    val made = when {
        newTagNames.isEmpty() -> if (categoryCount == 1) "You already have that tag."
            else "You already have all of those tags."
        newTagNames.size == 1 -> "1 new tag will be made: ${namesShown(newTagNames)}."
        else -> "${newTagNames.size} new tags will be made: ${namesShown(newTagNames)}."
    }
    return "$become $made"
}

/**
 * Lists every name when there are no more than shown; a list of exactly five has no suffix. With
 * seven names and the default of five, it gives the first five joined by commas, followed by " and
 * 2 more".
 */
private fun namesShown(names: List<String>, shown: Int = 5): String =
    if (names.size <= shown) names.joinToString(", ")
    else names.take(shown).joinToString(", ") + " and ${names.size - shown} more"

/**
 * The categories text here is written out by hand, not computed. It matches what
 * icsCategoriesLine(2, listOf("Work", "Health")) returns. The provider supplies LightSandColors,
 * which is where the Import label reads its color.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable private fun IcsImportPreviewScreen_Found_Preview() = CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    IcsImportPreviewContent(
        colors = LightSandColors, inter = FontFamily.SansSerif, headerFont = FontFamily.Serif,
        eventCount = 3, sampleTitles = listOf("Dentist", "Class starts", "Team dinner"),
        errorMessage = null, categoriesLine = "The 2 categories in this file become tags on its events. 2 new tags will be made: Work, Health.",
        onImport = {}, onCancel = {},
    )
}

/**
 * A null eventCount selects the error branch, so only Close is shown and onImport is never
 * reachable in this preview.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable private fun IcsImportPreviewScreen_Failed_Preview() = CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    IcsImportPreviewContent(
        colors = LightSandColors, inter = FontFamily.SansSerif, headerFont = FontFamily.Serif,
        eventCount = null, sampleTitles = emptyList(),
        errorMessage = "This doesn't look like a calendar file.",
        categoriesLine = null,
        onImport = {}, onCancel = {},
    )
}
