package com.ralrazo.categories

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * Step 4a — resolve the `@&@(phrase)` placeholders in the AI's DSL output into category
 * selectors, asking the user when a phrase is ambiguous. Only the placeholders are
 * rewritten; the rest of the DSL is copied through unchanged.
 */
class PlaceholderResolver(
    private val resolver: CategoryResolver,
    private val disambiguator: SelectorDisambiguator? = null,
    private val partners: PartnerResolution? = null,
) {
    suspend fun rewrite(dsl: String, originalInput: String): PlaceholderResult {
        // The lazy `.*?` stops at the first ')', so a phrase never contains ')'. Matches come back
        // in order and never overlap, which the cursor walk below relies on.
        val matches = PLACEHOLDER.findAll(dsl).toList()
        if (matches.isEmpty()) {
            Logger.debug(PIPE, "4a. No @&@ placeholder in \"$dsl\" — nothing to resolve")
            // Returned unchanged. Input without placeholders is never treated as unresolved.
            return PlaceholderResult.Rewritten(dsl)
        }

        Logger.debug(PIPE, "4a. Placeholders to resolve: ${matches.map { it.groupValues[2] }}")
        val unresolved = mutableListOf<Result>()
        val out = StringBuilder()
        var cursor = 0

        for (m in matches) {
            // The end index is exclusive. For "x !@&@(work) y" the match spans 2..11, so "x " is
            // copied before it.
            out.append(dsl, cursor, m.range.first)
            val op = m.groupValues[1] // '!', '-', or ''
            val phrase = m.groupValues[2]
            // A placeholder without operator right after `__OF__` sits inside a span.
            val slot = Slot(op.isEmpty() && dsl.startsWith("__OF__", m.range.first - 6))
            val outcome = resolveMatch(phrase, op, originalInput, slot)
            when (outcome) {
                is Outcome.Rewrite -> out.append(outcome.text)
                // Every unresolved placeholder stays in place.
                is Outcome.Leave -> {
                    unresolved.add(outcome.result)
                    // The match includes its operator, so a left placeholder is restored exactly
                    // as written.
                    out.append(m.value)
                }
            }
            // The range end is inclusive, hence +1. In the example the cursor becomes 12.
            cursor = m.range.last + 1
        }
        // Copies the tail after the last match, " y" in the example.
        out.append(dsl, cursor, dsl.length)

        val text = out.toString()
        return when {
            // The text may mix rewritten and left placeholders. Callers get both the text and the
            // reasons.
            unresolved.isEmpty() -> PlaceholderResult.Rewritten(text)
            else -> PlaceholderResult.Unresolved(text, unresolved)
        }
    }

    /** Routes a placeholder by the owner its phrase names, when partner resolution is wired. */
    private suspend fun resolveMatch(
        phrase: String,
        op: String,
        originalInput: String,
        slot: Slot,
    ): Outcome {
        // Without partner resolution, owner words are never parsed and the whole phrase is
        // resolved as written.
        val partners = this.partners ?: return resolveSpan(phrase, op, originalInput, slot)
        return when (val read = OwnerPhrase.read(phrase)) {
            OwnerPhrase.Nobody -> resolveSpan(phrase, op, originalInput, slot)

            is OwnerPhrase.Own -> resolveSpan(read.rest, op, originalInput, slot)

            is OwnerPhrase.Refused -> Outcome.Leave(Result.Refused(phrase, read.reason))

            is OwnerPhrase.Busy -> when (val it = partners.owners.find(read.owner)) {
                is OwnerMatch.Found ->
                    Outcome.Rewrite("${op}Busy(${it.member.displayName.toSelectorName()})")

                // With no partners, the full phrase, owner words included, goes to plain
                // resolution.
                OwnerMatch.NoPartners -> resolveSpan(phrase, op, originalInput, slot)

                is OwnerMatch.NotAPartner -> Outcome.Leave(Result.NotAPartner(phrase, it.word))
            }

            is OwnerPhrase.Owned -> when (val it = partners.owners.find(read.owner)) {
                is OwnerMatch.Found ->
                    rewriteOrLeave(partners.search.search(read.rest, it.member, phrase), op, slot)

                OwnerMatch.NoPartners -> resolveSpan(phrase, op, originalInput, slot)

                is OwnerMatch.NotAPartner -> Outcome.Leave(Result.NotAPartner(phrase, it.word))
            }
        }
    }

    private suspend fun resolveSpan(phrase: String, op: String, originalInput: String, slot: Slot): Outcome =
        rewriteOrLeave(resolver.resolve(phrase, originalInput, slot.inSpan), op, slot)

    /** Where a placeholder sits in the DSL. */
    private data class Slot(val inSpan: Boolean)

    private suspend fun rewriteOrLeave(result: Result, op: String, slot: Slot): Outcome = when (result) {
        is Result.Resolved -> rewrite(op, listOf(result.ref), slot) ?: Outcome.Leave(result)
        is Result.Ambiguous -> disambiguate(result, op, slot)
        else -> Outcome.Leave(result)
    }

    /**
     * Inside a span a placeholder must name exactly one category and becomes that
     * category's span; elsewhere it expands to a selector for every ref.
     */
    private fun rewrite(op: String, refs: List<CategoryRef>, slot: Slot): Outcome.Rewrite? =
        if (slot.inSpan) span(refs) else full(op, refs)

    /** Written whole; a selector may match many. */
    private fun full(op: String, refs: List<CategoryRef>): Outcome.Rewrite =
        Outcome.Rewrite(expand(op, refs))

    /**
     * Yields null unless exactly one ref has a span. Callers then leave the placeholder in place.
     */
    private fun span(refs: List<CategoryRef>): Outcome.Rewrite? {
        val span = refs.singleOrNull()?.toSpan() ?: return null
        return Outcome.Rewrite(span)
    }

    /** An ambiguous placeholder asks the user which categories were meant. */
    private suspend fun disambiguate(result: Result.Ambiguous, op: String, slot: Slot): Outcome {
        // Only the first element of each candidate pair is offered to the user.
        val candidates = result.candidates.map { it.first }

        if (disambiguator == null) {
            Logger.debug(
                PIPE,
                "4f. Ambiguous \"${result.quotedPhrase}\" but no disambiguator wired — leaving unresolved",
            )
            return Outcome.Leave(result)
        }

        Logger.debug(PIPE, "4f. Ambiguous \"${result.quotedPhrase}\" (op='$op') → asking user")
        val choice = disambiguator.choose(result.quotedPhrase, candidates)
        // A pick with no refs counts the same as dismissal.
        val refs = (choice as? SelectorChoice.Picked)?.refs?.takeIf { it.isNotEmpty() }

        // Inside a span, picking several refs also gives null and is logged as dismissed.
        return when (val rewritten = refs?.let { rewrite(op, it, slot) }) {
            null -> {
                Logger.debug(PIPE, "4j. Ambiguous dismissed → leaving unresolved")
                Outcome.Leave(result)
            }

            else -> {
                Logger.debug(PIPE, "4j. Ambiguous resolved → \"${rewritten.text}\"")
                rewritten
            }
        }
    }

    /**
     * A span resolving to several categories expands to a comma-joined list of
     * selectors, each carrying the operator: "-Important Cal, -Messages".
     */
    private fun expand(op: String, refs: List<CategoryRef>): String =
        refs.joinToString(", ") { "$op${it.toSelector()}" }

    private sealed interface Outcome {
        data class Rewrite(val text: String) : Outcome
        data class Leave(val result: Result) : Outcome
    }

    private companion object {
        val PIPE = LogTags.NL_PIPELINE

        // `@&@(<phrase>)`, optionally preceded by a '!' or '-' operator.
        val PLACEHOLDER = Regex("""([!\-]?)@&@\((.*?)\)""")
    }
}
