package com.ralrazo.assistant

/**
 * Thrown when an edit targets a recurring event without saying whether it applies to one
 * occurrence or to every one, so the assistant can ask the user instead of guessing.
 */
internal class AmbiguousEditScopeException(
    val eventTitle: String,
) : IllegalArgumentException(
    "\"$eventTitle\" repeats. Ask whether they mean just this occurrence or every one, then call " +
        "again with scope set to ThisInstance, EveryEvent, or Cancel if they would rather not.",
)
