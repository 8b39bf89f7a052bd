package com.ralrazo.categories

/** Bundles the owner lookup and the partner selector search. */
class PartnerResolution(
    val owners: OwnerLookup,
    val search: PartnerSelectorSearch,
)
