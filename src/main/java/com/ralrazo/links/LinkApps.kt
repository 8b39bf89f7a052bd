package com.ralrazo.links

import com.ralrazo.models.LinkKind

// Finds and opens the app that handles a link.
interface LinkApps {
    /**
     * Null means no app; NoLinkApps returns null here and false from open.
     */
    fun appFor(url: String): LinkApp?

    fun open(url: String, kind: LinkKind): Boolean
}
