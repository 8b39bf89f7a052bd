/*
 * Licence record with an optional URL; id falls back to the name.
 */
package com.ralrazo.about

data class Licence(val name: String, val url: String?, val id: String = name)
