/*
 * Builds a guest list as one HTML page that prints by itself, from a GuestList, a made stamp and
 * optional wordmark path text. write adds the inline style, a print bar, the header, a summary
 * line and the table, then the walk-in lines, the footer and a script that opens the print dialog
 * after load. groups splits the rows into parties, row writes each guest's cells and esc escapes
 * all inserted text. The table columns are box, name, code, each detail in list.details order,
 * then reply and notes when shown, and the header, row and walk-in lines must all repeat that
 * order and those conditions so the cells line up.
 */
package com.ralrazo.sharing.eventlink

/**
 * The document itself: one HTML string, no image assets.
 *
 * [wordmark] is Svg path text: a first line with the width and height of the viewBox,
 * then the path data. It is inlined into the footer.
 */
object GuestListHtml {

    fun write(list: GuestList, made: String, wordmark: String? = null): String = buildString {
        append("<!doctype html><html lang=\"en-GB\"><head>")
        append("<meta charset=\"utf-8\">")
        append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        append("<title>").append(esc("${list.title}: guest list")).append("</title>")
        append("<style>").append(STYLE).append("</style>")
        append("</head><body>")

        // The action bar a browser shows at the top of the tab
        append(
            "<div class=\"bar\"><span>Print this page, or choose Save As PDF in the print " +
                "dialog.</span><button onclick=\"window.print()\">Print</button></div>"
        )

        append("<main>")

        // Header: the title, the when line and the made stamp.
        append("<header><div><h1>").append(esc(list.title)).append("</h1>")
        append("<p class=\"when\">").append(esc(list.whenLine)).append("</p></div>")
        append("<div class=\"meta\"><b>GUEST LIST</b><span>Made ")
            .append(esc(made)).append("</span></div></header>")

        append("<p class=\"summary\">")
        // Four parts always print and the Link For Anyone part is added only when anyoneGoing is
        // above zero; e.g. 10 invited, 4 places, 3 named, 7 going, 6 tickets, 0 anyone gives "10
        // invited   ·   4 plus-one places, 3 named   ·   7 said Going   ·   6 with tickets", and
        // the summary style's pre-wrap keeps the three spaces on each side of the dot.
        append(
            esc(
                listOf(
                    "${list.summary.invited} invited",
                    "${list.summary.places} plus-one places, " +
                        "${list.summary.namedPlaces} named",
                    "${list.summary.going} said Going",
                    "${list.summary.tickets} with tickets"
                )
                    .plus(
                        if (list.summary.anyoneGoing > 0) {
                            listOf(
                                "${list.summary.anyoneGoing} said Going through " +
                                    "the Link For Anyone"
                            )
                        } else {
                            emptyList()
                        }
                    )
                    .joinToString("   ·   ")
            )
        )
        append("</p>")

        append("<table><thead><tr>")
        append("<th class=\"box\"></th><th>Name</th><th class=\"code\">Ticket Code</th>")
        // The order of list.details set here is the order row looks up each key in, so a header
        // and its cells stay in the same column.
        list.details.forEach { append("<th class=\"detail\">").append(esc(it)).append("</th>") }
        if (list.showReply) append("<th class=\"reply\">Reply</th>")
        if (list.showNotes) append("<th class=\"notes\">Notes</th>")
        append("</tr></thead>")

        // Each party gets its own tbody, and the style's break-inside:avoid on tbody keeps a guest
        // and their plus ones on one printed page.
        groups(list.rows).forEach { group ->
            append("<tbody>")
            group.forEach { attendee -> row(list, attendee) }
            append("</tbody>")
        }

        // Blank walk-in lines the host can write on.
        if (list.walkInLines > 0) {
            // The label row must span every column: three fixed ones (box, name, code) plus one
            // per detail, plus reply and notes when shown; e.g. two details with reply shown and
            // notes hidden gives 3 + 2 + 1 = 6.
            val span = 3 + list.details.size + (if (list.showReply) 1 else 0) + (if (list.showNotes) 1 else 0)
            append("<tbody class=\"walk-ins\">")
            append("<tr class=\"label\"><td colspan=\"").append(span)
                .append("\">Walk-ins</td></tr>")
            repeat(list.walkInLines) {
                append("<tr class=\"blank\"><td class=\"box\"><i></i></td>")
                // The name cell gets a writing line and the code cell stays empty, matching the
                // first three header columns.
                append("<td><span class=\"line\"></span></td><td></td>")
                repeat(list.details.size) { append("<td></td>") }
                if (list.showReply) append("<td></td>")
                // The notes cell keeps its class so it takes the notes width and left border like
                // the guest rows.
                if (list.showNotes) append("<td class=\"notes\"></td>")
                append("</tr>")
            }
            append("</tbody>")
        }

        append("</table></main>")
        // svg returns null for wordmark text it cannot read, so both a missing and an unreadable
        // wordmark fall back to the bold name.
        append("<footer>Created By ").append(wordmark?.let { svg(it) } ?: "<b>Calendite</b>")
        append("</footer>")

        // The print view opens itself; the bar above is only for when it fails to.
        append(
            "<script>window.addEventListener('load',function(){" +
                "setTimeout(function(){window.print()},250)})</script>"
        )
        append("</body></html>")
    }

    /**
     * Writes one guest's row with cells in the header's column order; plus-one rows get the plus
     * class, which indents the name and pulls the + mark into the gap.
     */
    private fun StringBuilder.row(list: GuestList, attendee: GuestRow) {
        append(if (attendee.isPlusOne) "<tr class=\"plus\">" else "<tr>")
        append("<td class=\"box\"><i></i></td>")

        append("<td class=\"name\">")
        if (attendee.isPlusOne) {
            append("<span class=\"mark\">+</span>")
            // A plus one left blank gets a line to write on, not an empty cell.
            if (attendee.name != null) {
                append("<span class=\"who\">").append(esc(attendee.name)).append("</span>")
            } else {
                append("<span class=\"line\"></span>")
            }
            // With guestOf "Sam" and no name this prints "Sam's plus one, not named yet",
            // otherwise "Sam's plus one" under the name.
            val sub = if (attendee.name == null) {
                "${attendee.guestOf}'s plus one, not named yet"
            } else {
                "${attendee.guestOf}'s plus one"
            }
            append("<small>").append(esc(sub)).append("</small>")
        } else {
            // A main guest with no name still gets a cell, holding an empty bold element.
            append("<b>").append(esc(attendee.name ?: "")).append("</b>")
        }
        append("</td>")

        val code = attendee.code
        if (code != null) {
            append("<td class=\"code\"><code>").append(esc(code)).append("</code></td>")
        } else {
            // Guests without a ticket code get a grey "No ticket" in place of a code.
            append("<td class=\"code quiet\">No ticket</td>")
        }

        // A detail key the guest has no value for prints an empty cell, so the column count never
        // drops.
        list.details.forEach { key ->
            append("<td class=\"detail\">").append(esc(attendee.details[key] ?: "")).append("</td>")
        }

        if (list.showReply) {
            // Only GOING keeps the normal style; every other reply is printed grey and smaller
            // through the quiet class.
            append(
                if (attendee.reply == GuestReply.GOING) {
                    "<td class=\"reply\">"
                } else {
                    "<td class=\"reply quiet\">"
                }
            )
            append(esc(attendee.reply.words)).append("</td>")
        }
        if (list.showNotes) append("<td class=\"notes\"></td>")
        append("</tr>")
    }

    /** Break the rows after each party, so a guest and their plus one never split across a page. */
    private fun groups(rows: List<GuestRow>): List<List<GuestRow>> {
        val out = ArrayList<MutableList<GuestRow>>()
        rows.forEach { attendee ->
            val last = out.lastOrNull()
            // A plus one joins the last group when that group's first row is its guest (name
            // equals guestOf) or is a plus one of the same guest; any other row starts a new
            // group. So [Ann, plus one of Ann, Bob] becomes [[Ann, plus one], [Bob]], and this
            // relies on plus ones coming straight after their guest in rows.
            val sameParty = attendee.isPlusOne &&
                last != null &&
                (last.first().name == attendee.guestOf || last.first().guestOf == attendee.guestOf)
            // sameParty is only true when last is non-null, so the assertion here holds.
            if (sameParty) last!!.add(attendee) else out.add(mutableListOf(attendee))
        }
        return out
    }

    /**
     * Turn the Svg path text into a footer svg: the first line holds the viewBox width and
     * height, the lines after it the path data.
     */
    private fun svg(raw: String): String? {
        // Blank lines are dropped, then the first line is split on single spaces and any piece
        // that is not a number is skipped. It needs exactly two numbers and at least one path
        // line, or null is returned; e.g. "120 24" gives the viewBox "0 0 120.0 24.0".
        val lines = raw.lines().filter { it.isNotBlank() }
        val header = lines.firstOrNull()?.trim()?.split(" ")?.mapNotNull { it.toFloatOrNull() }
            ?: return null
        if (header.size != 2 || lines.size < 2) return null
        val w = header[0]
        val h = header[1]
        return buildString {
            append("<svg class=\"wordmark\" viewBox=\"0 0 $w $h\" role=\"img\" ")
            append("aria-label=\"Calendite\" xmlns=\"http://www.w3.org/2000/svg\">")
            append("<path fill=\"#0A0A0A\" fill-rule=\"evenodd\" d=\"")
            // Each path line is trimmed, escaped and followed by a space, so the lines join into
            // one d attribute.
            lines.drop(1).forEach { append(esc(it.trim())).append(' ') }
            append("\"/>")
            append("</svg>")
        }
    }

    /**
     * Escapes the five HTML-special characters, so text can go into element content and
     * double-quoted attributes without breaking the markup.
     */
    private fun esc(value: String): String = buildString(value.length) {
        value.forEach {
            when (it) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(it)
            }
        }
    }

    /**
     * The newlines are removed after trimIndent, and every rule ends in a brace or semicolon, so
     * the joined text stays valid CSS. thead as a table-header-group repeats the column heads on
     * each printed page, and print media hides the bar and pins the footer to the page bottom.
     */
    private val STYLE = """
        :root{color-scheme:light}
        *{box-sizing:border-box}
        html,body{margin:0;background:#fff;color:#1a1a1a;font:13px/1.35 -apple-system,BlinkMacSystemFont,"Segoe UI",Roboto,Helvetica,Arial,sans-serif}
        .bar{position:sticky;top:0;display:flex;gap:12px;align-items:center;justify-content:space-between;padding:10px 16px;background:#f3f3f3;border-bottom:1px solid #ddd;font-size:13px;color:#444}
        .bar button{font:inherit;font-weight:600;padding:7px 16px;border-radius:8px;border:1px solid #1a1a1a;background:#1a1a1a;color:#fff;cursor:pointer}
        main{max-width:210mm;margin:0 auto;padding:16px 16px 64px}
        header{display:flex;justify-content:space-between;align-items:flex-start;gap:16px;border-bottom:2px solid #1a1a1a;padding-bottom:8px}
        h1{font:700 28px/1.15 Georgia,"Times New Roman",serif;margin:0;overflow-wrap:anywhere}
        .when{margin:4px 0 0;color:#5c5c5c}
        .meta{text-align:right;color:#5c5c5c;font-size:11px;white-space:nowrap}
        .meta b{display:block;color:#1a1a1a;letter-spacing:.06em;font-size:12px}
        .summary{color:#5c5c5c;font-size:11.5px;margin:10px 0 6px;white-space:pre-wrap}
        table{width:100%;border-collapse:collapse}
        thead{display:table-header-group}
        th{font-size:9.5px;letter-spacing:.1em;text-transform:uppercase;color:#5c5c5c;text-align:left;padding:6px 4px;border-bottom:1.4px solid #1a1a1a}
        td{padding:6px 4px;border-bottom:.6px solid #bdbdbd;vertical-align:middle}
        tbody{break-inside:avoid;page-break-inside:avoid}
        .box{width:22px}
        .box i{display:block;width:13px;height:13px;border:1.4px solid #1a1a1a}
        .name b{font-weight:700}
        .plus .name{padding-left:16px}
        .mark{color:#5c5c5c;margin:0 6px 0 -12px}
        .plus small{display:block;color:#5c5c5c;font-size:9.5px;margin-top:1px}
        .line{display:inline-block;width:70%;border-bottom:1px solid #1a1a1a;height:1em;vertical-align:bottom}
        .code{width:110px}
        code{font:700 12.5px ui-monospace,"SF Mono",Menlo,Consolas,monospace}
        .detail{width:70px}
        .reply{width:100px}
        .quiet{color:#5c5c5c;font-size:11px}
        .notes{width:26%;border-left:.6px solid #bdbdbd}
        .walk-ins .label td{border-bottom:none;padding-top:14px;font-size:9.5px;font-weight:700;letter-spacing:.12em;text-transform:uppercase;color:#5c5c5c}
        .blank td{height:30px}
        footer{text-align:center;color:#5c5c5c;font-size:10.5px;padding:10px 0}
        .wordmark{height:13px;width:auto;vertical-align:-2px;margin-left:4px}
        @page{size:A4;margin:14mm 14mm 16mm}
        @media print{
          .bar{display:none}
          main{max-width:none;padding:0}
          footer{position:fixed;bottom:0;left:0;right:0;padding:0}
          table{margin-bottom:24px}
        }
    """.trimIndent().replace("\n", "")
}
