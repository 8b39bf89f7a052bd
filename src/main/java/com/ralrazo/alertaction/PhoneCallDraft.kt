package com.ralrazo.alertaction

import com.ralrazo.models.AlertAction

/**
 * The phone call being edited: the number that rings and the name it is kept under.
 * `fromContact` is what says the number was fetched, not typed.
 */
data class PhoneCallDraft(
    val number: String = "",
    val name: String = "",
    val fromContact: Boolean = false,
) {
    /** At least three digits, whatever the formatting around them. */
    val canContinue: Boolean get() = number.count(Char::isDigit) >= 3

    /**
     * Trims both ends only; spaces or dashes inside the number are kept.
     */
    fun toAction(): AlertAction.Call = AlertAction.Call(number.trim(), name.trim())

    companion object {
        // Null starts a blank draft, and a draft made from a call is never marked fromContact.
        fun of(call: AlertAction.Call?): PhoneCallDraft =
            if (call == null) PhoneCallDraft() else PhoneCallDraft(number = call.number, name = call.name)
    }
}
