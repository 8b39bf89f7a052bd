package com.ralrazo.ics

/**
 * A calendar kept on the phone: its name and the account behind it, if any.
 */
data class PhoneCalendar(
    val name: String,
    val account: String? = null,
)
