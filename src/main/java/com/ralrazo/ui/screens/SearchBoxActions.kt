package com.ralrazo.ui.screens

import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.PhotonSuggestion
import com.ralrazo.data.location.SavedPlace

/**
 * The user's actions on the address search box, bundled together.
 *
 * A pick only hands over the place it meant.
 */
class SearchBoxActions(
    val onFocusChanged: (Boolean) -> Unit,
    val onClear: () -> Unit,
    val onPickPlace: (KnownPlace) -> Unit,
    val onPickSaved: (SavedPlace) -> Unit,
    val onPickSuggestion: (PhotonSuggestion) -> Unit,
    val onPickTown: (PhotonSuggestion) -> Unit,
    val onUseUsualPlaces: () -> Unit,
)
