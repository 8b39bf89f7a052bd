package com.ralrazo.ui.screens.event_group

object RotaCodes {

    const val MaxLength = 6

    /** Lowercase, so it never equals a normalised code. */
    const val DaysOffHolder = "days-off"

    /**
     * Trims, uppercases, then cuts to MaxLength, so " ab cdefgh " becomes "AB CDE".
     */
    fun normalise(raw: String): String =
        raw.trim().uppercase().take(MaxLength)
}

/**
 * Maps the id of each holder whose code is shared to the other holders
 * using the same code.
 */
fun codeClashes(holders: List<CodeHolder>): Map<String, List<CodeHolder>> =
    holders
        .filter { RotaCodes.normalise(it.code).isNotEmpty() }
        .groupBy { RotaCodes.normalise(it.code) }
        .filterValues { it.size > 1 }
        .flatMap { (_, sharing) -> sharing.map { it.id to sharing.filterNot { other -> other.id == it.id } } }
        .toMap()

fun clashMessage(code: String, others: List<CodeHolder>): String {
    val names = others.joinToString(" and ") { it.name }
    // A single other holder takes "uses"; two or more take "use".
    val verb = if (others.size > 1) "use" else "uses"
    // Shows the code normalised, as it is compared.
    return "$names $verb ${RotaCodes.normalise(code)} too. Each code can only mean one thing."
}
