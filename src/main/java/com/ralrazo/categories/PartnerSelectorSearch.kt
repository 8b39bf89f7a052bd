package com.ralrazo.categories

import com.ralrazo.models.EventSeries
import com.ralrazo.models.SharingMember

/**
 * Picks a tag or event from the rule text around a partner scope.
 *
 * The candidates are built from what the partner actually has — their visible
 * tags and event titles — and matched against the rule text.
 */
class PartnerSelectorSearch(
    private val model: EmbeddingModel,
    private val events: () -> List<EventSeries>,
) {

    /**
     * @param rest   the rule text matched against the candidates
     * @param quotedPhrase the phrase reported back when nothing resolves
     */
    suspend fun search(
        rest: String,
        partner: SharingMember,
        quotedPhrase: String,
    ): Result {
        val owner = partner.displayName.toSelectorName()
        val candidates = candidatesOf(partner, owner)
        // Checked here so decide() can call first() on a non-empty list.
        if (candidates.isEmpty()) return Result.NotFound(quotedPhrase, verbatim = true)

        // Embedded once and reused for every candidate; each candidate name is still embedded on
        // every score.
        val query = model.embed(rest)
        // sortedByDescending is stable, so on equal scores tags stay ahead of titles, the order
        // candidatesOf builds.
        val scored = candidates
            .map { it to score(rest, query, it) }
            .sortedByDescending { (_, score) -> score }

        return decide(scored, quotedPhrase)
    }

    /**
     * What this partner can be asked about: the tags and titles of their
     * events that are not published as busy.
     */
    private fun candidatesOf(partner: SharingMember, owner: String): List<CategoryRef> =
        (events().filter { it.ownerId == partner.memberId && !it.publishAsBusy })
            .let { visible ->
                val tags = visible.flatMap { it.tags }
                    .map { it.name }
                    .filter { it.isNotBlank() }
                    .map { CategoryRef(CategoryKind.TAG, it.toSelectorName(), owner) }
                val titles = visible.map { it.title }
                    .filter { it.isNotBlank() }
                    .map { CategoryRef(CategoryKind.EVENT, it.toSelectorName(), owner) }
                (tags + titles).distinct()
            }

    private suspend fun score(rest: String, query: FloatArray, ref: CategoryRef): Float {
        // An exact spoken name always wins; the model is for phrasing.
        if (rest.toSelectorName() == ref.name) return 1f
        return cosineSimilarity(query, model.embed(ref.name.splitPascalCase()))
    }

    private fun decide(
        scored: List<Pair<CategoryRef, Float>>,
        quotedPhrase: String,
    ): Result {
        val (best, bestScore) = scored.first()
        // With a single candidate the runner-up is 0, so the margin holds whenever the best
        // reaches the resolve floor.
        val runnerUp = scored.getOrNull(1)?.second ?: 0f

        // For example, 0.80 against 0.77 clears the floor but not the 0.05 margin, so both are
        // offered instead.
        val clearWinner = bestScore >= RESOLVE_FLOOR && (bestScore - runnerUp) >= MARGIN
        if (clearWinner || bestScore == 1f) return Result.Resolved(best)

        val plausible = scored.filter { (_, score) -> score >= OFFER_FLOOR }
        if (plausible.isEmpty()) return Result.NotFound(quotedPhrase, verbatim = true)
        // At most ten, highest score first.
        return Result.Ambiguous(quotedPhrase, plausible.take(10), crossStoreTie = false)
    }

    /** Splits PascalCase words with spaces before embedding. */
    private fun String.splitPascalCase(): String =
        replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")

    private companion object {
        // Confidence floors.
        const val RESOLVE_FLOOR = 0.75f
        const val MARGIN = 0.05f
        const val OFFER_FLOOR = 0.55f
    }
}
