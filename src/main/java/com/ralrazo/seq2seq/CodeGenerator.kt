/*
 * Turns natural-language input into rule DSL text: generate collapses whitespace, asks
 * ModelRunner.predict for candidates, then repairs each with fixOutput and accepts the first that
 * validate passes. Validation splits output with splitTopLevel and checks every part with
 * RuleFactory.isStructurallyValid, signalling rejection with InvalidDslException. When no
 * candidate passes, all are logged as a warning and InvalidDslException is thrown with the first
 * raw candidate. The shared dslDebugging flag makes generate skip selection and return the first
 * candidate's fixed text plus a Valid line.
 */
package com.ralrazo.seq2seq

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.example.cal.RuleFactory
import com.example.cal.rules.utils.splitTopLevel

class CodeGenerator(private val modelRunner: ModelRunner) {

    companion object {
        private val TAG = LogTags.CODE_GENERATOR
        /**
         * Shared across instances and read on each generate call; when true, generate returns a
         * report instead of throwing.
         */
        var dslDebugging = false

        private val DSL_SPECIAL_TOKENS = listOf(
            "~<=", "~>=", "~<", "~>", "~=",
            "__OF__", "__", "@&@(", "MOON(", ")"
        )

        internal fun isValid(raw: String): Boolean {
            return try {
                validate(raw)
                true
            } catch (e: InvalidDslException) {
                Logger.debug(LogTags.DSL, "4a. ${e.message}")
                false
            }
        }

        internal fun validate(raw: String) {
            if (raw.isBlank()) {
                throw InvalidDslException("Model returned empty output", raw)
            }

            val parts = splitTopLevel(raw)
            if (parts.isEmpty()) {
                throw InvalidDslException("DSL contains no rules", raw)
            }

            for (part in parts) {
                if (!isValidPart(part)) {
                    throw InvalidDslException("Unrecognised DSL part \"$part\"", raw)
                }
            }
        }

        private fun isValidPart(part: String): Boolean {
            return RuleFactory.isStructurallyValid(part)
        }

        fun fixOutput(raw: String): String {
            var result = raw.trim()
            result = addSpaceAfterCommas(result)
            result = normaliseSpecialTokenSpacing(result)
            result = lowercaseCategoryContent(result)
            return result
        }

        private fun addSpaceAfterCommas(input: String): String {
            // The negative lookahead adds a space only where none already follows, so "a,b, c"
            // becomes "a, b, c".
            return Regex(",(?! )").replace(input, ", ")
        }

        // Strips any whitespace surrounding each special DSL token.
        private fun normaliseSpecialTokenSpacing(input: String): String {
            var result = input
            for (token in DSL_SPECIAL_TOKENS) {
                // For example, "x ~>= 3" becomes "x~>=3", and the ")" entry removes spaces on both
                // sides of every closing parenthesis.
                val pattern = Regex("""\s*${Regex.escape(token)}\s*""")
                result = pattern.replace(result, token)
            }
            return result
        }

        // Lowercases the text inside every @&@(...) category group.
        private fun lowercaseCategoryContent(input: String): String {
            // The lazy group stops at the first closing parenthesis, so "@&@(Food)" becomes
            // "@&@(food)".
            return Regex("""@&@\((.*?)\)""").replace(input) { match ->
                "@&@(" + match.groupValues[1].lowercase() + ")"
            }
        }
    }

    fun generate(input: String): String {
        Logger.debug(LogTags.DSL, "1. Generating DSL for input: \"$input\"")

        val cleaned = preProcess(input)
        Logger.debug(LogTags.DSL, "2. Cleaned input: \"$cleaned\"")

        val candidates = modelRunner.predict(cleaned)
        Logger.debug(LogTags.DSL, "3. Model candidates: ${candidates.joinToString(", ")}")

        if (dslDebugging) {
            return debugReport(candidates)
        }

        return selectBestCandidate(candidates, cleaned)
    }

    private fun debugReport(candidates: List<String>): String {
        // An empty candidate list gives empty text, which isValid reports as False because
        // validate rejects blank output.
        val raw = candidates.firstOrNull().orEmpty()
        val fixed = fixOutput(raw)
        val validity = if (isValid(fixed)) "True" else "False"
        return "$fixed\nValid: $validity"
    }

    private fun preProcess(input: String): String {
        // For example, "  a\t\n b " becomes "a b".
        return input.trim().replace(Regex("\\s+"), " ")
    }

    private fun selectBestCandidate(candidates: List<String>, originalInput: String): String {
        // Candidates are tried in model order, and the first valid one wins even if later ones are
        // also valid.
        for (raw in candidates) {
            val fixed = fixOutput(raw)
            Logger.debug(LogTags.DSL, "4. Fixed candidate: \"$fixed\"")
            if (isValid(fixed)) {
                return fixed
            }
        }

        logFailure(originalInput, candidates)
        Logger.debug(LogTags.DSL, "5. Failed")
        // The exception carries the first unfixed candidate, or empty text when predict returned
        // none.
        val raw = candidates.firstOrNull().orEmpty()
        throw InvalidDslException("{{ERROR}}", raw)
    }

    private fun logFailure(input: String, candidates: List<String>) {
        val log = buildString {
            appendLine("No valid DSL found for: \"$input\"")
            candidates.forEachIndexed { index, raw ->
                appendLine("  Candidate ${index + 1}: $raw")
            }
        }
        Logger.warning(TAG, log)
    }
}
