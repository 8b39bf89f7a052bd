/*
 * Suspending contract for choosing among candidate categories matched by a phrase.
 */
package com.ralrazo.categories

interface SelectorDisambiguator {
    suspend fun choose(phrase: String, candidates: List<CategoryRef>): SelectorChoice?
}
