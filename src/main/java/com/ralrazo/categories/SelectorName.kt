package com.ralrazo.categories

/**
 * The form a name takes inside a rule's selector: its words run together, each starting with a
 * capital, with apostrophes and other punctuation dropped ("Sam's gym class" gives
 * "SamsGymClass").
 */
fun toSelectorName(name: String): String =
    name.replace("'", "").replace("’", "")
        .split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.isNotEmpty() }
        .joinToString("") { word -> word.replaceFirstChar { it.uppercaseChar() } }

/** As [toSelectorName]. */
@JvmName("selectorNameOf")
fun String.toSelectorName(): String = toSelectorName(this)
