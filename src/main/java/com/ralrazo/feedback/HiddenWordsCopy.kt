/*
 * Holds the fixed English wording for a screen that explains the markers standing in for a user's
 * own text in feedback files. There is no logic here, only constants and read-only lists. Symbol
 * pairs one piece of a marker with its meaning, Section groups Symbols under a heading with an
 * optional note, and Example pairs a caption with a sample marker line. The members are
 * independent values: LEAD, the sample word and its marker, the sections, the examples and
 * reasons, where each reason is a Pair with the question first and the answer second. Nothing is
 * computed or changed, so no order of reads matters.
 */
package com.ralrazo.feedback

/**
 * Plain-language wording for the hidden-words screen: what the markers
 * that stand in for the user's own text mean, one line per symbol.
 */
object HiddenWordsCopy {

    /** One line of a key: a symbol and what it stands for. */
    data class Symbol(val symbol: String, val meaning: String)

    /** A group of related symbols, read under one heading. */
    data class Section(
        val title: String,
        val symbols: List<Symbol>,
        /** A remark on the group as a whole, where there is one. */
        val note: String? = null,
    )

    /** A worked line: a caption, then the line that is sent. */
    data class Example(val caption: String, val marker: String)

    /** The opening sentence of the screen. */
    const val LEAD =
        "Anything you wrote is swapped for a marker before the files are made: " +
            "titles, tags, names, places and links."

    /** A sample word and the marker it becomes. */
    const val EXAMPLE_WORD = "Work"
    /**
     * Traces the sample word through the marker format. Work is the first title, so it gets #1. It
     * has four characters, so the length is 4. After the colon come runs of character classes in
     * order: the capital W is 1X and the three small letters ork are 3x. Changing EXAMPLE_WORD
     * without rewriting this string leaves the screen contradicting itself, and the first
     * section's symbols quote these same pieces.
     */
    const val EXAMPLE_MARKER = "<title#1 4: 1X3x>"

    /**
     * The four sections are kept in the order a marker is read: the parts of a full marker, the
     * kind word at its front, the character classes counted after the colon, and then the optional
     * notes that follow. The run counts after the colon add up to the stated length. In the first
     * entry of examples, 1X5x2d3_1E1' gives 1+5+2+3+1+1 = 13, matching the 13 before the colon,
     * and trail:1_ follows as a note. The tag example works the same way, with 2X10x2_ giving
     * 2+10+2 = 14. Only the first section sets a note; the other three leave it null.
     */
    val sections = listOf(
        Section(
            "READING A MARKER",
            listOf(
                Symbol(
                    "title",
                    "What kind of text it was.",
                ),
                Symbol(
                    "#1",
                    "The first one in this report. The same text always " +
                        "gets the same number.",
                ),
                Symbol(
                    "4",
                    "How many characters long it is.",
                ),
                Symbol(
                    "1X3x",
                    "What the characters are: one capital letter, three " +
                        "small ones.",
                ),
            ),
            note = "The full marker appears once. After that it is only " +
                "<title#1>.",
        ),
        Section(
            "THE FIRST WORD",
            listOf(
                Symbol("title", "An event's name."),
                Symbol("note", "Something written in an event's notes."),
                Symbol("tag", "A tag's name."),
                Symbol("category", "A category's name, as a rule spells it."),
                Symbol("partner", "The name of someone you share with."),
                Symbol("place", "A place or an address."),
                Symbol("link", "A web address. The site's name stays, the rest is hidden."),
                Symbol("email", "An email address."),
                Symbol("phone", "A phone number."),
                Symbol("rule", "A rule that could not be taken apart."),
                Symbol("text", "Anything else that looked like your own words."),
                Symbol(
                    "event#1",
                    "An event, by number. Never its real id.",
                ),
            ),
        ),
        Section(
            "WHAT THE LETTERS COUNT",
            listOf(
                Symbol(
                    "X",
                    "Capital letters.",
                ),
                Symbol(
                    "x",
                    "Small letters, and letters in writing that has no " +
                        "capitals.",
                ),
                Symbol("x(Arabic)", "The same, in writing other than Latin. The name says which."),
                Symbol(
                    "m",
                    "Accents typed as a character of their own.",
                ),
                Symbol("d", "Digits, 0 to 9."),
                Symbol("d(Arabic)", "Digits from another kind of writing."),
                Symbol("_", "Spaces."),
                Symbol(
                    "e",
                    "Simple emoji, such as a sun or a heart.",
                ),
                Symbol(
                    "E",
                    "Most other emoji. A flag counts as two.",
                ),
                Symbol(
                    "' , ( !",
                    "Punctuation, shown as itself.",
                ),
                Symbol(
                    "U+00A0",
                    "Any other character, by its Unicode number. Each one " +
                        "is named at the end of the file.",
                ),
            ),
        ),
        Section(
            "EXTRA NOTES ON A MARKER",
            listOf(
                Symbol(
                    "lead:",
                    "Spaces or hidden characters at the very start.",
                ),
                Symbol(
                    "trail:",
                    "The same, at the very end.",
                ),
                Symbol(
                    "double:",
                    "Two or more spaces together in the middle.",
                ),
                Symbol(
                    "dir:LR",
                    "Some of it runs right to left. The letters give the " +
                        "order.",
                ),
            ),
        ),
    )

    /**
     * Worked examples. Each pairs a caption with the line that goes into
     * the file.
     */
    val examples = listOf(
        Example(
            "A name with an emoji and a space left on the end:",
            "<title#3 13: 1X5x2d3_1E1' trail:1_>",
        ),
        Example(
            "A tag typed with two spaces in the middle:",
            "<tag#1 14: 2X10x2_ double:2_>",
        ),
        Example(
            "A rule keeps its days and symbols. Only the names in it " +
                "are hidden:",
            "WD, !Tag(<tag#2 8: 1X7x>), 2Sat",
        ),
    )

    /** Questions about the markers, each with its answer. */
    val reasons = listOf(
        "Why keep the counts." to
            "Many bugs come from an odd character, such as a space " +
            "pasted on the end. The counts show that without showing " +
            "the word.",
        "Why the numbers." to
            "They show when two lines mean the same thing. They start " +
            "again in every report, so two reports cannot be matched.",
        "What is never sent." to
            "The letters themselves, a first or last letter, or the " +
            "pattern of the word. Nothing that could be used to work " +
            "the word out.",
    )
}
