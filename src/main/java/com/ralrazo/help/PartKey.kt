package com.ralrazo.help

/**
 * The identity of one rendered part: [owner] is the content-stable object the
 * part belongs to, and [id] names the part within it.
 */
internal data class PartKey(val owner: Any?, val id: String)
