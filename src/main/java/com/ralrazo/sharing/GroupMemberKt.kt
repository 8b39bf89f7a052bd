@file:JvmName("GroupMemberKt")

package com.ralrazo.sharing

// Fallback label for a member without a name.
fun memberNumbered(number: Int): String = if (number > 0) "Member $number" else "Member"
