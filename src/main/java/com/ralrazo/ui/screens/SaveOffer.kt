package com.ralrazo.ui.screens

import com.ralrazo.data.location.Location
import com.ralrazo.data.location.SavedPlace

/** Whether — and how — a sheet offers to save a place. */
sealed interface SaveOffer {
    /** No offer. */
    data object None : SaveOffer

    /** Offer to save [location]. */
    data class Ask(val location: Location) : SaveOffer

    /** The place has been saved. */
    data class Saved(val place: SavedPlace) : SaveOffer
}
