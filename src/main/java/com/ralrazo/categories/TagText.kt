/*
 * Pairs a tag name with a list of member titles.
 */
package com.ralrazo.categories

data class TagText(val name: String, val memberTitles: List<String>)
