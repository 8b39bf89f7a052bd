package com.ralrazo.links

import com.ralrazo.models.EventLink
import com.ralrazo.models.EventLinks
import com.ralrazo.models.LinkFinder
import com.ralrazo.models.LinkKind

// In-progress state for one link being added.
data class LinkDraft(val url: String = "", val title: String = "") {
    // Normalised url, or null while the url is blank.
    val address: String? get() = url.takeIf { it.isNotBlank() }?.let(LinkFinder::normalise)

    /**
     * Null while the url is blank.
     */
    val kind: LinkKind? get() = address?.let(LinkFinder::classify)

    /**
     * Passes the raw url, not address; null comes from EventLinks.typed.
     */
    fun toLink(id: String): EventLink? = EventLinks.typed(url, title, id)
}
