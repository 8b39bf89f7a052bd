package com.ralrazo.nl.device

// =============================================================================
// TitleSpelling -- make the headline read right
//
// Strips the title, capitalises it as a title, and repairs made-up words
// against the message.
// =============================================================================

object TitleSpelling {

    fun finish(title: String, message: String, madeUp: MadeUpWords): String {
        // Unlike TitleMaker2Spelling.finish, an empty title still gets cased and fixed and never
        // becomes null.
        val t = PortRegex.strip(title)
        val cased = SlotText.titleCase(t)
        return madeUp.fix(cased, message)
    }
}
