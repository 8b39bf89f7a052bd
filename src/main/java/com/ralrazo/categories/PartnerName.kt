package com.ralrazo.categories

/** A partner's display name, keyed by member id. */
data class PartnerName(
    val memberId: String,
    val name: String,
)
