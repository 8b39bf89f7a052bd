package com.ralrazo.sharing

data class GroupMember(
  val memberId: String,
  val signingKey: String,
  // Name set locally for this member; preferred for display.
  val localName: String?,
  // Name the member gave themselves; used when there is no local name.
  val ownName: String?,
  // Used for the numbered fallback label.
  val number: Int,
  val addedBy: String?,
) {
  /**
   * With no names and number 3 this gives "Member 3"; number 0 gives "Member".
   */
  val displayName: String
    get() = localName ?: ownName ?: memberNumbered(number)
}
