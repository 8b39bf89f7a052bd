/*
 * Shows a bottom sheet in which the user picks an app for an alert's "Open App" action. A state
 * that says it is loading makes the sheet fetch the catalog's list once and hand back a copy with
 * the apps, through onStateChange. The query typed in the search field filters and groups that
 * list through appSections. A tapped row goes to onPicked as a LaunchApp. Clear and Cancel hand
 * the choice back to the caller.
 */
package com.ralrazo.applaunch

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.LaunchApp
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.StandardSheetHeader
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * The "Open App" step of an alert's action: the apps [LocalAppCatalog] lists, filtered by the
 * typed query and grouped by first letter. Tapping an app hands it to [onPicked]; the app whose
 * package is [currentPackage] is marked. With no catalog the list is empty.
 */
@Composable
fun AppPickerScreen(
    state: AppPickerUiState,
    onStateChange: (AppPickerUiState) -> Unit,
    onPicked: (LaunchApp) -> Unit,
    onCancel: () -> Unit,
    onClear: () -> Unit,
    currentPackage: String?,
    contextLine: String,
) {
    val catalog = LocalAppCatalog.current
    // The effect restarts only when catalog or isLoading changes, so it reads the latest state
    // through this holder; a query typed while the list loads is not lost when the loaded apps are
    // copied in.
    val latestState by rememberUpdatedState(state)
    // Loads once per picker state that still says it is loading; the query is kept.
    LaunchedEffect(catalog, state.isLoading) {
        if (state.isLoading) {
            // With no catalog provided, the list is empty, so loading ends on the "No apps found
            // on this device." message.
            val apps = catalog?.listLaunchable().orEmpty()
            // Setting isLoading to false changes the effect's key, so it runs once more and does
            // nothing, because the state no longer says it is loading.
            onStateChange(latestState.copy(apps = apps, isLoading = false))
        }
    }
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Dismissing the sheet is treated the same as pressing Cancel.
    AppBottomSheet(onDismiss = onCancel, helpTopic = "screen.choose-action") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StandardSheetHeader(title = "Open App", eyebrow = contextLine)
            FormField(
                label = "SEARCH",
                value = state.query,
                onValueChange = { onStateChange(state.copy(query = it)) },
                placeholder = "App name",
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp, max = 360.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.5.dp, colors.border, RoundedCornerShape(10.dp))
                    .background(colors.surface),
                contentAlignment = Alignment.Center,
            ) {
                // Sections are built on every recomposition, from the apps already loaded. For
                // example, a blank query over "Zoom", "alarm" and "7-Zip" gives "#" [7-Zip], then
                // "A" [alarm], then "Z" [Zoom], because the sort is by lower-case label and
                // groupBy keeps the order in which keys first appear.
                val sections = appSections(state.apps, state.query)
                when {
                    // Loading is checked first, so the spinner shows even though the sections are
                    // still empty.
                    state.isLoading -> CircularProgressIndicator(color = colors.accent, modifier = Modifier.padding(16.dp))
                    // A blank query means the catalog itself listed nothing. The query is trimmed
                    // here just as appSections trims it before matching.
                    sections.isEmpty() -> Text(
                        if (state.query.isBlank()) "No apps found on this device." else "No app matches \"${state.query.trim()}\".",
                        color = colors.muted, fontSize = 14.sp, fontFamily = bodyFont,
                        modifier = Modifier.padding(16.dp),
                    )
                    else -> Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        sections.forEach { section ->
                            Text(
                                section.display,
                                color = colors.faint, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont,
                                modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 4.dp),
                            )
                            // A row is marked when its package equals currentPackage. When
                            // currentPackage is null, no row is marked.
                            section.apps.forEach { app ->
                                AppRow(app, current = app.packageName == currentPackage) {
                                    // Only the package name and the label are passed on. The icon
                                    // stays with the catalog, which can look it up again by
                                    // package.
                                    onPicked(LaunchApp(app.packageName, app.label))
                                }
                            }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Clear can only be pressed while an app is already chosen, and it is drawn in the
                // destructive style.
                SheetActionButton("Clear", onClick = onClear, enabled = currentPackage != null, modifier = Modifier.weight(1f), destructive = true)
                SheetActionButton("Cancel", onClick = onCancel, enabled = true, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The apps whose label contains [query] (ignoring case), in sections by their label's first
 * letter; labels not starting with a letter fall under "#".
 */
internal fun appSections(apps: List<InstalledApp>, query: String): List<AppSection> =
    apps.filter { it.label.contains(query.trim(), ignoreCase = true) }
        .sortedBy { it.label.lowercase() }
        .groupBy { app -> app.label.firstOrNull()?.takeIf { it.isLetter() }?.uppercaseChar()?.toString() ?: "#" }
        .map { (key, inSection) -> AppSection(key, key, inSection) }

/** One app: its icon, its name, and the accent fill when it is the current one. */
@Composable
private fun AppRow(app: InstalledApp, current: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // The background is applied before clickable, and the padding after it, so the accent fill and
    // the tap area both cover the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (current) colors.accentBg else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the name is read from the text beside the icon.
        Image(bitmap = app.icon, contentDescription = null, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
        // The current app is marked twice: by the row's accent fill and by this text's accent
        // colour and semibold weight.
        Text(
            app.label,
            color = if (current) colors.accent else colors.text,
            fontSize = 14.sp,
            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
