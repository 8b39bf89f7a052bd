/*
 * Names four kinds of title match; their declaration order fixes each constant's ordinal and
 * compareTo ordering.
 */
package com.ralrazo.search

enum class MatchTier { EXACT, FRAGMENT, SEMANTIC, PHONETIC }
