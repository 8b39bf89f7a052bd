/*
 * Lists the saved feed data sources and hosts the form that adds or edits one, switching between
 * the two through a remembered sub-navigation value. In the form, three chained effects keep its
 * state current. A change of URL probes the address and sets the format and raw JSON document. A
 * new document or JSONPath resolves the feed's items. A successful resolve plus a start time key
 * may fill in the time pattern. From the current fields, FeedSaveBlocker yields either a reason
 * that disables Save or null. Save copies the edited source, or a fresh one with a random id, and
 * hands it back to the settings screen, which stores it and returns to the list.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.PlatformBackHandler
import com.ralrazo.Tab
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.datasource.FeedResolveResult
import com.ralrazo.datasource.FeedSaveBlocker
import com.ralrazo.datasource.detectTimePattern
import com.ralrazo.datasource.feedColourPair
import com.ralrazo.datasource.feedPickerStartColour
import com.ralrazo.datasource.isValidCategory
import com.ralrazo.datasource.toPascalCase
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.JsonPathBuilderPanel
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.components.inputs.HsvColorPicker
import kotlinx.coroutines.launch
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import com.ralrazo.datasource.FeedProbe
import com.ralrazo.datasource.FeedResolver
import com.ralrazo.datasource.FeedSourceFormat
import com.ralrazo.datasource.probeFeed
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

/**
 * Runs inside the URL-keyed effect and writes its outcome into the shared form state. A calendar
 * sets the ICS format and clears any JSON work. A JSON document sets the JSON format and stores
 * the document. A failure clears the document and leaves the format as it was.
 */
private suspend fun probeDataSource(
    resolver: FeedResolver,
    probeState: MutableState<ProbeState>,
    url: MutableState<String>,
    format: MutableState<FeedSourceFormat>,
    rawJson: MutableState<JsonElement?>,
    resolveState: MutableState<ResolveState>,
) {
    // This wait is the debounce: when the URL changes during the wait, the effect is cancelled and
    // restarted. Only an address left unchanged for 500 ms is fetched.
    delay(500L)
    probeState.value = ProbeState.Loading
    val u = url.value.trim()
    when (val result = probeFeed(u, resolver::fetchText)) {
        is FeedProbe.Ics -> {
            format.value = FeedSourceFormat.ICS
            // With no document, the resolve effect stops early and the Build button disappears.
            // Resetting the resolve state drops items from an earlier JSON feed, so they cannot
            // drive the time-pattern suggestion.
            rawJson.value = null
            resolveState.value = ResolveState.Idle
            probeState.value = ProbeState.Calendar(
                result.eventCount,
                result.sampleTitles,
                result.withinDayNotice,
            )
        }
        is FeedProbe.Json -> {
            format.value = FeedSourceFormat.JSON
            // A new document changes the key of the resolve effect, so the items are resolved
            // again against the current path.
            rawJson.value = result.document
            probeState.value = ProbeState.JsonDocument
        }
        is FeedProbe.Failed -> {
            // With the document cleared, a new source counts as not fetched in the JSON save
            // check, so Save stays off until a probe succeeds.
            rawJson.value = null
            resolveState.value = ResolveState.Idle
            probeState.value = ProbeState.Error(result.message)
        }
    }
}

/**
 * Fills in the pattern only when the field is blank and detection found one, so a typed pattern is
 * never overwritten. For example, a blank field with a detected "HH:mm" becomes "HH:mm", while a
 * typed "H:mm" is kept.
 */
private fun applyDetectedTimePattern(detected: String?, timePattern: MutableState<String>) {
    if (timePattern.value.isBlank() && detected != null) timePattern.value = detected
}

/**
 * More → Data Sources: the list of feed-backed sources, and the form that adds or edits one.
 * Saving stores the source and its tag and syncs the feed; deleting drops the source.
 */
@Composable
fun DataSourceSettingsScreen(state: CalendarState) {
    // An EditDataSource entry holds the source as it was when the user tapped it. The form edits
    // copies of its values, not the entry itself.
    var subNav by remember { mutableStateOf<DataSourceSubNav>(DataSourceSubNav.List) }
    val toList = { subNav = DataSourceSubNav.List }
    // The handler is always enabled. From the list, Back returns to the More tab; from either
    // form, it returns to the list without saving.
    PlatformBackHandler(true) {
        if (subNav == DataSourceSubNav.List) state.currentTab = Tab.More else toList()
    }
    when (val nav = subNav) {
        DataSourceSubNav.List -> DataSourceListContent(
            dataSources = state.dataSources,
            onBack = { state.currentTab = Tab.More },
            onAdd = { subNav = DataSourceSubNav.NewDataSource },
            onEdit = { subNav = DataSourceSubNav.EditDataSource(it) },
        )
        // A new source gets no delete action, so the form shows no delete button.
        DataSourceSubNav.NewDataSource -> DataSourceFormContent(
            state = state,
            editingSource = null,
            onBack = toList,
            onSave = { state.saveDataSource(it); toList() },
            onDelete = null,
        )
        is DataSourceSubNav.EditDataSource -> DataSourceFormContent(
            state = state,
            editingSource = nav.source,
            onBack = toList,
            onSave = { state.saveDataSource(it); toList() },
            onDelete = { state.deleteDataSource(nav.source.id); toList() },
        )
    }
}

/** The saved sources, each opening its form, and a button to add one. */
@Composable
internal fun DataSourceListContent(
    dataSources: List<FeedDataSource>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (FeedDataSource) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        HelpScreenTopic("screen.data-sources")
        MoreScreenHeader("Data Sources", onBack)
        Spacer(Modifier.height(12.dp))
        Text(
            "Calendars and JSON feeds read from the web. Each gets a tag, and its events refresh when the feed changes.",
            color = colors.muted, fontSize = 13.sp, fontFamily = inter,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(20.dp))
        // The section and its trailing spacer appear only when there are sources, so an empty list
        // shows just the add button.
        if (dataSources.isNotEmpty()) {
            SettingsListSection {
                // Each row shows the tag name with the URL as its detail, and a tap opens that
                // source's form.
                dataSources.forEach { source ->
                    SettingsListRow(
                        label = source.tagName,
                        inter = inter,
                        detail = source.url,
                        onClick = { onEdit(source) },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        TextButton(onClick = onAdd) {
            Text("+ Add Data Source", color = colors.accent, fontWeight = FontWeight.SemiBold, fontFamily = inter)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * The form for a new source ([editingSource] null) or an existing one. The URL is probed as it
 * is typed; a calendar needs nothing more, a JSON feed needs its items (a JSONPath) and its title
 * and date keys. *Save* stays off, with the reason shown, until the source is complete.
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
internal fun DataSourceFormContent(
    state: CalendarState,
    editingSource: FeedDataSource?,
    onBack: () -> Unit,
    onSave: (FeedDataSource) -> Unit,
    onDelete: (() -> Unit)?,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // The resolver is remembered, so the probe and the resolve share one instance for as long as
    // the form stays on screen.
    val resolver = remember { FeedResolver() }
    val scope = rememberCoroutineScope()
    // Each field starts from the edited source's value, or empty for a new source. These states
    // are remembered without keys, so they keep the user's edits across recompositions.
    var tagName by remember { mutableStateOf(editingSource?.tagName ?: "") }
    var colour by remember { mutableStateOf(feedPickerStartColour(editingSource, theme)) }
    val url = remember { mutableStateOf(editingSource?.url ?: "") }
    // A new source is treated as JSON until a probe finds a calendar, so the JSON fields show from
    // the start.
    val format = remember { mutableStateOf(editingSource?.format ?: FeedSourceFormat.JSON) }
    // The URL effect also runs on first composition, so the form probes an edited source's saved
    // address as soon as it opens.
    val probeState = remember { mutableStateOf<ProbeState>(ProbeState.Idle) }
    val rawJson = remember { mutableStateOf<JsonElement?>(null) }
    val resolveState = remember { mutableStateOf<ResolveState>(ResolveState.Idle) }
    var jsonPath by remember { mutableStateOf(editingSource?.jsonPath ?: "") }
    var titleKey by remember { mutableStateOf(editingSource?.titleKey ?: "") }
    var dateKey by remember { mutableStateOf(editingSource?.dateKey ?: "") }
    var startTimeKey by remember { mutableStateOf(editingSource?.startTimeKey ?: "") }
    // This field is held as a MutableState so that applyDetectedTimePattern can write to it.
    val timePattern = remember { mutableStateOf(editingSource?.timePattern ?: "") }
    // When true, the JSONPath builder panel replaces the Build button.
    var building by remember { mutableStateOf(false) }

    // Each change of address restarts the probe; an empty one is not probed.
    LaunchedEffect(url.value) {
        // A blank URL only resets the probe message; format and document keep their values.
        if (url.value.isBlank()) probeState.value = ProbeState.Idle
        else probeDataSource(resolver, probeState, url, format, rawJson, resolveState)
    }
    // Resolving the items again whenever the document or the path changes.
    LaunchedEffect(rawJson.value, jsonPath) {
        // Nothing is resolved until a probe has stored a document.
        val document = rawJson.value ?: return@LaunchedEffect
        // While the path is blank, the last resolve result stays as it was.
        if (jsonPath.isBlank()) return@LaunchedEffect
        // Because the path is a key, each edit to it restarts this effect and resolves again.
        resolveState.value = ResolveState.Loading
        resolveState.value = when (val result = resolver.resolveJson(document, jsonPath)) {
            is FeedResolveResult.Success -> ResolveState.Success(result.keys, result.items, result.itemCount)
            is FeedResolveResult.Error -> ResolveState.Error(result.message)
        }
    }
    // A time key's values suggest their pattern, unless one was typed.
    LaunchedEffect(resolveState.value, startTimeKey) {
        // Only a successful resolve can suggest a pattern.
        val resolved = resolveState.value as? ResolveState.Success ?: return@LaunchedEffect
        if (startTimeKey.isBlank()) return@LaunchedEffect
        // Collects the start-time key's value from each resolved item, skipping items without that
        // key, and offers the detected pattern to the blank-only setter.
        applyDetectedTimePattern(detectTimePattern(resolved.items.mapNotNull { it[startTimeKey] }), timePattern)
    }

    // The category is derived from the trimmed tag name. The sample sources pair the tag "Bank
    // Holidays" with the category "BankHolidays".
    val category = toPascalCase(tagName.trim())
    val categoryValid = isValidCategory(category)
    val isIcs = format.value == FeedSourceFormat.ICS
    // The blocker is the text explaining why Save is off, or null when saving is allowed. A
    // calendar needs only a tag, a valid category and a URL.
    val blocker = if (isIcs) {
        FeedSaveBlocker.forIcs(tagName, categoryValid, url.value)
    } else {
        // An edited source counts as fetched and resolved, so it can be saved before its feed is
        // probed or resolved again.
        FeedSaveBlocker.forJson(
            FeedSaveBlocker.JsonForm(
                tagName = tagName,
                categoryValid = categoryValid,
                url = url.value,
                documentFetched = rawJson.value != null || editingSource != null,
                jsonPath = jsonPath,
                resolved = resolveState.value is ResolveState.Success || editingSource != null,
                titleKey = titleKey,
                dateKey = dateKey,
            )
        )
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        HelpScreenTopic("screen.data-source")
        MoreScreenHeader(if (editingSource == null) "New Data Source" else "Edit Data Source", onBack)
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FormField(label = "TAG NAME", value = tagName, onValueChange = { tagName = it }, placeholder = "Bank Holidays")
            // Each keystroke changes the URL effect's key, restarting the probe with its delay.
            FormField(label = "URL", value = url.value, onValueChange = { url.value = it }, placeholder = "https://…/feed.json")
            // What the address turned out to be.
            val probeText = when (val probe = probeState.value) {
                ProbeState.Idle -> null
                ProbeState.Loading -> "Looking at the address…"
                is ProbeState.Calendar -> buildString {
                    append("A calendar with ${probe.eventCount} events")
                    if (probe.sampleTitles.isNotEmpty()) append(": " + probe.sampleTitles.joinToString(", "))
                    probe.withinDayNotice?.let { append(". $it") }
                }
                ProbeState.JsonDocument -> "A JSON feed. Choose which items are the events."
                is ProbeState.Error -> probe.message
            }
            if (probeText != null) {
                Text(
                    probeText,
                    color = if (probeState.value is ProbeState.Error) colors.danger else colors.muted,
                    fontSize = 12.sp, fontFamily = inter,
                )
            }
            // The JSON fields are hidden once the format is ICS, but their values are kept; Save
            // clears the items path and the title and date keys for calendars.
            if (!isIcs) {
                Row {
                    FormField(
                        label = "ITEMS (JSONPATH)", value = jsonPath, onValueChange = { jsonPath = it },
                        placeholder = "\$.events[*]", modifier = Modifier.weight(1f),
                    )
                }
                val document = rawJson.value
                // Build is offered only after a document has been fetched, which for an edited
                // source means after its probe succeeds.
                if (document != null) {
                    if (building) {
                        JsonPathBuilderPanel(
                            rootElement = document,
                            onPathSelected = { jsonPath = it; building = false },
                            onDismiss = { building = false },
                        )
                    } else {
                        TextButton(onClick = { building = true }) {
                            Text("Build", color = colors.accent, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                        }
                    }
                }
                (resolveState.value as? ResolveState.Success)?.let {
                    // The keys listed here are the ones the title, date and time key fields can
                    // refer to.
                    Text("${it.itemCount} items. Keys: ${it.keys.joinToString(", ")}", color = colors.muted, fontSize = 12.sp, fontFamily = inter)
                }
                (resolveState.value as? ResolveState.Error)?.let {
                    Text(it.message, color = colors.danger, fontSize = 12.sp, fontFamily = inter)
                }
                FormField(label = "TITLE KEY", value = titleKey, onValueChange = { titleKey = it })
                FormField(label = "DATE KEY", value = dateKey, onValueChange = { dateKey = it })
                // Changing this key reruns the time-pattern suggestion against the resolved items.
                FormField(label = "START TIME KEY", value = startTimeKey, onValueChange = { startTimeKey = it })
                FormField(label = "TIME PATTERN", value = timePattern.value, onValueChange = { timePattern.value = it }, placeholder = "HH:mm")
            }
            Text("COLOUR", color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            // Uses "Tag" as the preview label while the tag name is blank.
            HsvColorPicker(colour = colour, onColorChanged = { colour = it }, currentTheme = theme, tagName = tagName.ifBlank { "Tag" })
            // Shows the reason Save is disabled; nothing shows when the form is complete.
            blocker?.let { Text(it, color = colors.muted, fontSize = 12.sp, fontFamily = inter) }
            // Save is built from a base: the edited source keeps its id and any fields the form
            // does not set, while a new source gets a random UUID and empty values that the copy
            // overwrites. The start time key and time pattern become null when blank and are kept
            // for calendars too.
            TextButton(
                enabled = blocker == null,
                onClick = {
                    val pair = feedColourPair(colour, theme)
                    val base = editingSource ?: FeedDataSource(
                        id = Uuid.random().toString(),
                        tagName = "", category = "", lightColourHex = "", darkColourHex = "", url = "",
                    )
                    onSave(
                        base.copy(
                            tagName = tagName.trim(),
                            category = category,
                            lightColourHex = pair.lightColour.hexRgb,
                            darkColourHex = pair.darkColour.hexRgb,
                            url = url.value.trim(),
                            format = format.value,
                            jsonPath = if (isIcs) "" else jsonPath.trim(),
                            titleKey = if (isIcs) "" else titleKey.trim(),
                            dateKey = if (isIcs) "" else dateKey.trim(),
                            startTimeKey = startTimeKey.trim().ifBlank { null },
                            timePattern = timePattern.value.trim().ifBlank { null },
                        )
                    )
                },
            ) {
                // The label turns faint while Save is disabled.
                Text("Save", color = if (blocker == null) colors.accent else colors.faint, fontWeight = FontWeight.Bold, fontFamily = inter)
            }
            // Only an edited source has a delete action; it removes the source and returns to the
            // list.
            if (onDelete != null) {
                TextButton(onClick = onDelete) {
                    Text("Delete Data Source", color = colors.danger, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/** Two sources as the previews show them: a JSON feed and a calendar. */
internal val sampleDataSources: List<FeedDataSource> = listOf(
    FeedDataSource(
        id = "bank-holidays", tagName = "Bank Holidays", category = "BankHolidays",
        lightColourHex = "#9C6B2E", darkColourHex = "#D9A066",
        url = "https://feeds.example/bank-holidays.json",
        jsonPath = "\$.events[*]", titleKey = "title", dateKey = "date",
    ),
    FeedDataSource(
        id = "school-terms", tagName = "School Terms", category = "SchoolTerms",
        lightColourHex = "#4A6B9C", darkColourHex = "#8FB0E0",
        url = "https://feeds.example/terms.ics", format = FeedSourceFormat.ICS,
    ),
)

