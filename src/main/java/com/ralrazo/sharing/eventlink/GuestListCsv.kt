package com.ralrazo.sharing.eventlink

/**
 * Writes a [GuestList] as CSV for a spreadsheet.
 */
object GuestListCsv {

    /**
     * The file as text. The walk-in lines are not written.
     */
    fun write(list: GuestList): String {
        val header = buildList {
            add("Name")
            add("Barcode")
            add("Guest Of")
            if (list.showReply) add("Reply")
            addAll(list.details)
        }
        val lines = list.rows.map { row ->
            buildList {
                add(row.displayName)
                add(row.code.orEmpty())
                add(row.guestOf.orEmpty())
                if (list.showReply) add(row.reply.words)
                list.details.forEach { add(row.details[it].orEmpty()) }
            }
        }
        // Every line ends in CRLF, including the last.
        return (listOf(header) + lines).joinToString("") { line ->
            line.joinToString(",") { field(it) } + "\r\n"
        }
    }

    /**
     * Quoted only when it holds a comma, quote or line break. A value that a
     * spreadsheet would read as a formula is written with a leading apostrophe.
     */
    private fun field(text: String): String {
        // Runs before quoting, so "-5" is written as '-5 and any quotes wrap the apostrophe too.
        val value = if (text.isNotEmpty() && text[0] in "=+-@\t\r") "'$text" else text
        // Embedded quotes are doubled inside the quoted field.
        return if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }
    }
}
