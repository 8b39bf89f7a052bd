// Stands in for dev.diagnostics.LogQuery, the record filter of the outside diagnostics library.
package dev.diagnostics

/**
 * Which records to read: null fields do not constrain.
 *
 * @param tag only records with exactly this tag.
 * @param filterTag only records with exactly this filter tag.
 * @param levels only records at one of these levels.
 * @param sinceEpochMillis only records logged at or after this time.
 */
data class LogQuery(
    val tag: String? = null,
    val filterTag: String? = null,
    val levels: Set<LogLevel> = LogLevel.entries.toSet(),
    val sinceEpochMillis: Long = 0L,
)
