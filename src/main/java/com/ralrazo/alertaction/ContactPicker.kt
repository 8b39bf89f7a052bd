package com.ralrazo.alertaction

/**
 * Optional capability: LocalContactPicker defaults to null when none is provided.
 */
interface ContactPicker {
    /** Picks a contact and reports its phone number to [onResult]. */
    fun pickPhoneNumber(onResult: (PickedContact) -> Unit)
}
