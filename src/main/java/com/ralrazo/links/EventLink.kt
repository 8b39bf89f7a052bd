package com.ralrazo.links

/** A link on an item, as the model declares it. */
typealias EventLink = com.ralrazo.models.EventLink
