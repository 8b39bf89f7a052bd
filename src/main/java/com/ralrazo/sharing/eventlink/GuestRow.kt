/*
 * Models one guest's invitation entry, where a non-null guestOf marks a plus-one.
 */
package com.ralrazo.sharing.eventlink

data class GuestRow(
    val name: String?,
    val guestOf: String?,
    val code: String?,
    val reply: GuestReply,
    val details: Map<String, String>,
) {
    val isPlusOne: Boolean get() = guestOf != null
    /**
     * Without a name, guestOf "Ana" shows as "Ana's plus one".
     */
    val displayName: String get() = name ?: "${guestOf}'s plus one"
}
