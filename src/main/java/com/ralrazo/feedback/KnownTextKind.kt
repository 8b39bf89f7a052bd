package com.ralrazo.feedback

/**
 * What sort of text a [KnownText] is.
 */
enum class KnownTextKind {
    /**
     * The HiddenWordsCopy key lists a first word for each of these kinds.
     */
    TITLE,
    TAG,
    CATEGORY,
    PARTNER,
    PLACE,
    LINK,
    PHONE,
    RULE,
    EVENT,
}
