package com.ralrazo.data

/** How the user resolves a conflict between the other calendar's version and ours. */
enum class ConflictChoice { TakeTheirs, KeepOurs, Split }
