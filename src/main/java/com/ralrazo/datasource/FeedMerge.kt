package com.ralrazo.datasource

import com.ralrazo.models.EventSeries

/**
 * Normalises a title for merge-matching: a trailing " Day" suffix and letter
 * case are ignored.
 */
fun titleMatchKey(raw: String): String =
    raw.trim()
        .lowercase()
        .removeSuffix(" day")
        .trim()

/**
 * Null, empty and whitespace-only qualifiers all give the empty key and so match one another;
 * otherwise letter case and outer spaces are ignored.
 */
fun qualifierMatchKey(qualifier: String?): String =
    qualifier?.trim()?.lowercase().orEmpty()

fun qualifierMatches(a: String?, b: String?): Boolean =
    qualifierMatchKey(a) == qualifierMatchKey(b)

/**
 * The DSL member name of a feed item: its title, followed by the qualifier
 * when there is one, in PascalCase.
 */
fun feedMemberName(title: String, qualifier: String?): String =
    toPascalCase(if (qualifier != null) "$title $qualifier" else title)

/**
 * Two events match for merging when they share a start date, a normalised
 * title and a normalised qualifier.
 */
fun isMergeMatch(a: EventSeries, b: EventSeries): Boolean =
    a.startDate == b.startDate &&
        titleMatchKey(a.title) == titleMatchKey(b.title) &&
        qualifierMatches(a.qualifier, b.qualifier)
