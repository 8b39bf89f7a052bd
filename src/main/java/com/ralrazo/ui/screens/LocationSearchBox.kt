package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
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
