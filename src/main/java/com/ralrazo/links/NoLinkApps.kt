/*
 * Fallback that finds no handler and never opens a link.
 */
package com.ralrazo.links

import com.ralrazo.models.LinkKind

object NoLinkApps : LinkApps {
    override fun appFor(url: String): LinkApp? = null

    override fun open(url: String, kind: LinkKind): Boolean = false
}
