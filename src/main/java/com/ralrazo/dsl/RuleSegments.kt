package com.ralrazo.dsl

/** A clause that subtracts occurrences: coded as a leading `!`, or `LIMIT(…)`. */
internal fun subtracts(clause: String): Boolean = clause.startsWith("!") || isLimit(clause)

/** Whether [clause], ignoring a leading `!`, is a `LIMIT(…)` clause. */
internal fun isLimit(clause: String): Boolean = clause.removePrefix("!").startsWith("LIMIT(")
