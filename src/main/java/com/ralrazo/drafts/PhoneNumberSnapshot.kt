package com.ralrazo.drafts

import kotlinx.serialization.Serializable

/** One phone number with its id and an optional name. */
@Serializable
data class PhoneNumberSnapshot(
    val id: String,
    val number: String,
    val name: String = ""
)
