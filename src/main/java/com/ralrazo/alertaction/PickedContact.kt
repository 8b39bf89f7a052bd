package com.ralrazo.alertaction

/** A picked contact: a dialable number plus a display name. */
data class PickedContact(val number: String, val name: String)
