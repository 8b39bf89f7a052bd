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
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.PhotonClient
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.locale.currentLanguageTag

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
        LocationSearch(initial?.displayText.orEmpty(), emptyList(), localPlaces)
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
