package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.KnownPlaces
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.LocationUse
import com.ralrazo.data.location.PhotonClient
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.locale.currentLanguageTag
import com.ralrazo.ui.screens.base_event.SectionLabel
import com.ralrazo.ui.sheets.AppBottomSheet
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.location.AreaLabel
import com.ralrazo.ui.adaptive.clickable

/**
 * Address field with local and remote suggestions. A picked place is reported
 * through [onPick]; clearing the field reports through [onClear].
 */
@Composable
fun AddressPicker(
    initial: Location?,
    repository: EventRepository?,
    onPick: (Location) -> Unit,
    onClear: () -> Unit,
) {
    val client = remember { PhotonClient() }
    val localPlaces = LocalSavedPlaces.current
    // Rebuilt only when the repository instance changes.
    val areas = remember(repository) { SearchAreas(repository, localPlaces) }
    val search = remember {
        // The initial text is captured once; later changes arrive through the effect below.
        // Places of the events already in the diary are offered again as known places.
        val uses = repository?.getAllRawEvents().orEmpty().mapNotNull { e ->
            e.location?.let { LocationUse(it.displayText, it.latitude, it.longitude, it.layer.name, it.osmId, e.title) }
        }
        LocationSearch(initial?.displayText.orEmpty(), KnownPlaces.collect(uses), localPlaces)
    }
    var focused by remember { mutableStateOf(false) }
    var pickedText by remember { mutableStateOf(initial?.displayText) }

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Language tag for remote suggestions, read once per composition.
    val languageTag = remember { currentLanguageTag() }

    // Area whose point biases the remote suggestions.
    val area = areas.resolved

    // The caller owns the selected value; external updates are not echoed back
    // through onPick. When the value changes after the box mounted, that
    // external location wins.
    LaunchedEffect(initial?.displayText) {
        val external = initial?.displayText
        // When the caller echoes back our own pick, it equals pickedText and nothing is redone. A
        // null value never clears the field; only onClearEvent does.
        if (external != null && external != pickedText) {
            pickedText = external
            search.settle(external)
            focusManager.clearFocus()
        }
    }
    // Search while the box is focused, unless the query is the text just picked.
    LaunchedEffect(search.query, focused) {
        // Trimmed, so the picked text with stray spaces around it still counts as already picked.
        if (!focused || search.query.trim() == pickedText) return@LaunchedEffect
        search.search(client, area.point, languageTag)
    }

    fun pick(location: Location) {
        // Set before settle so the search effect, rerun by the new query, finds it equal to
        // pickedText and skips a remote lookup.
        pickedText = location.displayText
        // An accepted address is not a new query to search for; keep the
        // text, dismiss the dropdown, drop keyboard.
        search.settle(location.displayText)
        focusManager.clearFocus()
        onPick(location)
    }

    LocationSearchBox(
        state = search,
        areaLabel = area.label,
        fetchAreaBeforeSearch = false,
        focused = focused,
        searchVisible = focused && search.hasAnythingToList(),
        eventFocusRequester = focusRequester,
        actions = SearchBoxActions(
            onFocusChanged = { focused = it },
            onClear = {
                search.clear()
                pickedText = null
                onClear()
                focusRequester.requestFocus()
            },
            onPickPlace = { pick(it.location) },
            onPickSaved = { pick(it.location) },
            onPickSuggestion = {
                pick(it.toLocation(room = null, floor = null))
            },
            onPickTown = { },
            onUseUsualPlaces = { },
        ),
        stores = false,
    )
}

/**
 * The place sheet: an address search seeded with [current]. A picked place goes to
 * [onLocationChange]; clearing hands it null. [onClose] dismisses the sheet unchanged.
 */
@Composable
fun LocationSheetHost(
    current: Location?,
    repository: EventRepository?,
    onClose: () -> Unit,
    onLocationChange: (Location?) -> Unit,
) {
    AppBottomSheet(onDismiss = onClose, title = "Location") {
        SectionLabel("ADDRESS")
        AddressPicker(
            initial = current,
            repository = repository,
            onPick = { onLocationChange(it) },
            onClear = { onLocationChange(null) },
        )
    }
}

/**
 * The address search box: a text field bound to [state]'s query and, while [searchVisible],
 * the places it can offer — saved places, places used before, and what the geocoder found (or
 * the towns, while an area is being chosen). Every tap is handed to [actions].
 *
 * [areaLabel] names the area the search leans towards. With [fetchAreaBeforeSearch] the field
 * offers to choose that area first. [stores] says whether picks are also remembered as places;
 * the box itself never writes them.
 */
@Composable
fun LocationSearchBox(
    state: LocationSearch,
    areaLabel: AreaLabel,
    fetchAreaBeforeSearch: Boolean,
    focused: Boolean,
    searchVisible: Boolean,
    eventFocusRequester: FocusRequester,
    actions: SearchBoxActions,
    stores: Boolean,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val choosingArea = state.mode == SearchMode.TOWN
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = state.query,
            onValueChange = { state.query = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(eventFocusRequester)
                .onFocusChanged { actions.onFocusChanged(it.isFocused) },
            singleLine = true,
            placeholder = {
                Text(if (choosingArea) "Town or area" else "Search for an address", fontFamily = font)
            },
            trailingIcon = if (state.query.isNotEmpty()) {
                { TextButton(onClick = actions.onClear) { Text("Clear", color = colors.accent, fontFamily = font) } }
            } else null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                // The first suggestion is taken, as a tap on it would.
                state.otherResults.firstOrNull()?.let {
                    if (choosingArea) actions.onPickTown(it) else actions.onPickSuggestion(it)
                }
            }),
        )
        // The area line shows only while the box is in use, so a settled field stays compact.
        if (focused) {
            val area = when (areaLabel) {
                is AreaLabel.Near -> "Near ${areaLabel.name}"
                is AreaLabel.In -> "In ${areaLabel.country}"
                AreaLabel.UsualPlaces -> "Near your usual places"
            }
            Text(
                text = if (choosingArea) "Choosing the area to search near" else area,
                modifier = Modifier
                    .padding(start = 4.dp, top = 6.dp)
                    .then(
                        if (fetchAreaBeforeSearch && !choosingArea) Modifier.clickable(onClick = actions.onUseUsualPlaces)
                        else Modifier
                    ),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = font,
            )
        }
        if (!searchVisible) return@Column
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            if (choosingArea) {
                state.results.forEach { town ->
                    SearchRow(town.name, town.context, onClick = { actions.onPickTown(town) })
                }
            } else {
                // With nothing typed, every saved place is offered; otherwise only the matches.
                val saved = if (state.query.isBlank()) state.savedPlaces else state.savedMatches
                saved.forEach { place ->
                    SearchRow(place.name, place.location.displayText, onClick = { actions.onPickSaved(place) })
                }
                state.ownMatches.forEach { known ->
                    SearchRow(known.name, known.usedFor, onClick = { actions.onPickPlace(known) })
                }
                state.otherResults.forEach { suggestion ->
                    SearchRow(suggestion.name, suggestion.context, onClick = { actions.onPickSuggestion(suggestion) })
                }
            }
            val note = when (state.state) {
                SearchState.LOADING -> "Searching…"
                SearchState.EMPTY -> "Nothing found."
                SearchState.ERROR -> "The search could not be reached."
                SearchState.IDLE -> null
            }
            if (note != null) {
                Text(note, modifier = Modifier.padding(8.dp), color = colors.muted, fontSize = 12.sp, fontFamily = font)
            }
        }
    }
}

/** One offered place: its name, with the address or what it was used for beneath. */
@Composable
private fun SearchRow(title: String, detail: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        Text(title, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = font)
        if (detail.isNotBlank()) {
            Text(detail, color = colors.muted, fontSize = 12.sp, fontFamily = font)
        }
    }
}
