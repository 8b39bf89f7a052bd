package com.ralrazo.nl.device

/**
 * Privacy: lift contact details and place/address names out of the text handed to the
 * model, then put them back after recognition.
 *
 * Links and phones are lifted by regex; addresses are lifted from detected address spans.
 */
object ContactTokens {

    const val MAX = 5 // cap per kind
    const val MAX_ADDRESSES = 3 // cap on address spans

    const val ADDRESS_GATE = 0.50
    const val WEAK_GATE = 0.10

    private val URL = PortRegex.py("""(?:https?://|www\.)[^\s<>"']+|\b[a-z0-9-]+(?:\.[a-z0-9-]+)*\.(?:com|co\.uk|org|net|io|uk|nhs\.uk|gov\.uk|ly|me|app)(?:/[^\s<>"']*)?""", true)

    // UK-style phone: international prefix with optional "(0)", bracketed area code,
    // or a leading 0, then 6-12 digits, no trailing word character.
    private val PHONE = PortRegex.py("""(?<![\w+(:.])(?:\+\d{1,3}[\s-]?(?:\(0\)[\s-]?)?|\(0\d{2,4}\)[\s-]?|0)(?:\d[\s-]?){5,11}\d(?![\w])""")
    // US: optional +1/1; area code and exchange start with 2-9; space/dot/dash
    // separators or a bracketed area code; not followed by a further digit group.
    private val PHONE_US = PortRegex.py("""(?<![\w+(.-])(?:\+?1[\s.-]?)?(?:\([2-9]\d\d\)\s?|[2-9]\d\d(?P<sep>[\s.-]))[2-9]\d\d[\s.-]\d{4}(?![\w]|[.-]\d)""")
    private val DATE_START = PortRegex.py("""\(?\d{1,2}[-/.]\d{1,2}[-/.](?:\d{4}|\d{2})\b""")
    // Any token this object substitutes into the text.
    private val TOKEN = PortRegex.py("""<(?:link|phone|address)_\d+>""")
    private val LINK_TOKEN = PortRegex.py("""<link_\d+>""")
    private val ADDRESS_TOKEN = PortRegex.py("""<address_\d+>""")
    private val DIGIT = PortRegex.py("""\d""")
    // Postcodes in UK, CA, IE, US, AU and NL formats; US and AU ones need a state prefix.
    private val US_STATES = ("AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH " +
            "NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY").split(" ")
    private val POSTCODE = PortRegex.py(
        """(?<![A-Za-z0-9])""" +
            "(?:" +
            """(?:[A-Z]{1,2}[0-9][A-Z0-9]?|GIR) [0-9][A-Z]{2}""" + "|" + // UK
            """[ABCEGHJ-NPRSTVXY][0-9][A-Z] [0-9][A-Z][0-9]""" + "|" + // CA
            """(?:[AC-FHKNPRTV-Y][0-9]{2}|D6W) [0-9AC-FHKNPRTV-Y]{4}""" + "|" + // IE Eircode
            """(?:${US_STATES.joinToString("|")}) [0-9]{5}(?:-[0-9]{4})?""" + "|" + // US ZIP incl ZIP+4
            """(?:NSW|VIC|QLD|SA|WA|TAS|NT|ACT) [0-9]{4}""" + "|" + // AU
            """[1-9][0-9]{3} ?(?!AM|PM|am|pm)[A-Z]{2}""" + // NL (letters must not be AM/PM)
            ")" +
            """(?![A-Za-z0-9])"""
        )
    // Gap allowed between a span and a following postcode: a few separators,
    // optionally with one capitalised word.
    private val NEAR_GAP = PortRegex.py("""[\s,.]{0,3}(?:[A-Z][A-Za-z'-]+[\s,.]{1,3})?""")
    // A reference/booking/order/code lead-in: what follows is a code, not a postcode.
    private val REFERENCE_BEFORE = PortRegex.py("""\b(?:ref(?:erence)?|booking|order|code|confirmation)\b[\s:#.no]*$""", true)

    private fun near(text: String, a: Int, b: Int, s: Int, e: Int): Boolean {
        if (s > b) return false // span starts after the postcode
        if (a <= e) return true // overlap
        // The text between the span end and the postcode must match NEAR_GAP in full. For example,
        // ", London " in "High St, London SW1A 1AA" passes.
        return NEAR_GAP.matches(PortRegex.slice(text, e, a))
    }

    /** Merge postcode matches into nearby spans, or add them as new spans. */
    fun withPostcodes(text: String, spans: List<TextSpan>, weak: List<TextSpan> = emptyList()): List<TextSpan> {
        val out = spans.toMutableList()
        for (m in POSTCODE.findAll(text)) {
            val a = m.range.first
            val b = m.range.last + 1
            val before = text.substring(PortRegex.codePointsBefore(text, a, 20), a)
            // A postcode that contains a token, or that follows "ref:", "booking" or a similar
            // lead-in within 20 code points, is skipped.
            if (TOKEN.containsMatchIn(text.substring(a, b)) || REFERENCE_BEFORE.containsMatchIn(before)) continue
            // Only the first span that is near is widened, and the later spans are left untouched.
            val touching = out.withIndex().firstOrNull { near(text, a, b, it.value.start, it.value.end) }
            if (touching != null) {
                out[touching.index] = TextSpan(
                    start = minOf(touching.value.start, a),
                    end = maxOf(touching.value.end, b),
                )
            } else {
                val confirmed = weak.firstOrNull { near(text, a, b, it.start, it.end) }
                // A weak span near a postcode is used only to pull the start back, and the new
                // span ends at the postcode.
                if (confirmed != null) out.add(TextSpan(start = minOf(confirmed.start, a), end = b))
                else out.add(TextSpan(start = a, end = b))
            }
        }
        // Sorting before the cap keeps the earliest MAX_ADDRESSES spans.
        return out.sortedWith(compareBy({ it.start }, { it.end })).take(MAX_ADDRESSES)
    }

    /** Splits detected address spans into strong and weak sets by confidence. */
    fun gateSpans(detected: List<DetectedSpan>): Pair<List<TextSpan>, List<TextSpan>> {
        val spans = detected.filterNot { TOKEN.containsMatchIn(it.text) }
        val strong = spans.filter { it.minConfidence >= ADDRESS_GATE }
            .map { TextSpan(it.start, it.end) }
            .take(MAX_ADDRESSES)
        // Weak spans are in the range [0.10, 0.50) and have no cap.
        val weak = spans.filter { it.minConfidence >= WEAK_GATE && it.minConfidence < ADDRESS_GATE }
            .map { TextSpan(it.start, it.end) }
        return strong to weak
    }

    /** Native local-address spans -> final model span set (postcode augment + truncation). */
    private fun addressSpans(text: String, addresses: AddressSpans?): List<TextSpan> {
        // With no address source there are no spans, but bare postcodes are still lifted.
        val (strong, weak) = addresses?.spans(text) ?: (emptyList<TextSpan>() to emptyList<TextSpan>())
        return withPostcodes(text, strong, weak)
    }

    private fun digits(s: String) = DIGIT.findAll(s).count()

    /**
     * Replace links with <link_N>, phones with <phone_N> and address spans with
     * <address_N>; return text + token map.
     */
    fun lift(text: String, addresses: AddressSpans?): Pair<String, Map<String, String>> {
        val found = linkedMapOf<String, String>()
        // The link counter starts at the number of link tokens already in the input, so new keys
        // never reuse an existing number; phones always start at 1.
        val n = mutableMapOf("link" to LINK_TOKEN.findAll(text).count(), "phone" to 0)
        // Links are lifted first so digits inside a URL are not taken as a phone, and the UK
        // pattern runs before the US one on the same text.
        var t = URL.replace(text) { make(n, found, "link")(it) }
        t = PHONE.replace(t) { make(n, found, "phone")(it) }
        t = PHONE_US.replace(t) { make(n, found, "phone")(it) }
        // Spans are found on the text after the link and phone swaps, so their offsets refer to
        // that text.
        val spans = addressSpans(t, addresses).sortedWith(compareBy({ it.start }, { it.end }))
        val base = ADDRESS_TOKEN.findAll(t).count()
        // Replace from the end so earlier offsets stay valid.
        for (i in spans.indices.reversed()) {
            val span = spans[i]
            val a = span.start
            val b = span.end
            // Numbers follow sorted position, after any address tokens already present, so the
            // earliest span gets base + 1 even though it is replaced last.
            val key = "<address_${base + i + 1}>"
            found[key] = PortRegex.slice(t, a, b)
            t = PortRegex.slice(t, 0, a) + key + PortRegex.slice(t, b)
        }
        return t to found.entries
            .sortedWith(compareBy({ !it.key.startsWith("<link") }, { it.key })) // links sort ahead of the rest
            .associateTo(linkedMapOf()) { it.key to it.value }
    }

    private fun make(n: MutableMap<String, Int>, found: LinkedHashMap<String, String>, kind: String) = { m: MatchResult ->
        val whole = m.value
        val v = if (kind == "link") PortRegex.rstrip(whole, ".,;:!?)") else PortRegex.rstrip(whole, " -")
        val tail = whole.substring(v.length)
        if (kind == "phone" && (digits(v) !in 10..13 || DATE_START.matchAt(v, 0) != null)) whole
        else if (n.getValue(kind) >= MAX) whole
        else { n[kind] = n.getValue(kind) + 1; val key = "<${kind}_${n.getValue(kind)}>"; found[key] = v; key + tail }
    }

    private fun label(part: String) = PortRegex.strip(part.substringBefore(':'))

    /** Map tokens back to real contact and address text (links before phones). */
    fun addContacts(output: String, found: Map<String, String>, textTokens: String? = null): String {
        val parts = output.split("||").map { PortRegex.strip(it) }.filter { it.isNotEmpty() && label(it) != "link" }
        // A token with no entry in found becomes empty text.
        var restored = parts.map { p -> PortRegex.strip(TOKEN.replace(p) { found[it.value] ?: "" }) }
        val whereRaw: String = parts.filter { label(it) == "where" }.joinToString(" ")
        val addrs = found.keys.filter { it.startsWith("<address") }
        if (addrs.isNotEmpty()) {
            // The model dropped every address token from where: fall back to the first address.
            if (addrs.none { it in whereRaw }) {
                // All where parts are replaced with the first address key in sorted key order.
                restored = restored.filter { !it.startsWith("where:") } + "where: ${found.getValue(addrs[0])}"
            }
        }
        // Links and phones are appended from found. Parts ending in ":" are dropped, for example a
        // label whose value was only a token.
        return (restored + found.keys.filter { !it.startsWith("<address") }
            .map { k -> "${if (k.startsWith("<link")) "link" else "phone"}: ${found[k]!!}" })
            .filter { it.isNotEmpty() && !it.endsWith(":") }
            .joinToString(" || ")
    }
}
