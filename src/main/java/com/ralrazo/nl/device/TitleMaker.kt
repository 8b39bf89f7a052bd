/*
 * Turns a free-text string into a short title by tokenising and tagging it, then greedily decoding
 * words with model calls supplied by the caller. make runs the pipeline: input tokenises and tags
 * the text, and generate hashes the words, encodes them once and calls step repeatedly. Each step
 * picks a class by argmax over fixed-vocabulary words, one copy class per input position and an
 * end class. finish then trims trailing function words and restores casing from the source text.
 * The logits returned by step are indexed with this class layout, so FIXED_VOCAB order and
 * TitleMakerData.MAX_IN fix every class id.
 */
package com.ralrazo.nl.device

/**
 * Autoregressive title generation helpers: FNV-1a word hashing and a greedy
 * decoding loop over caller-supplied encoder/step callbacks.
 */
object TitleMaker {
    /**
     * Each word's index in this list is its class id, so inserting or reordering entries shifts
     * every later id, every copy class and END_CLASS.
     */
    val FIXED_VOCAB: List<String> = listOf(
        "accountant", "activity", "after", "afternoon", "airport", "am", "and", "anniversary",
        "appointment", "appraisal", "arrival", "assembly", "assignment", "at", "auction",
        "audition", "babysitting", "badminton", "ballet", "balloon", "band", "bank", "banking",
        "baptism", "barber", "bbq", "beach", "bill", "bills", "birthday", "blood", "bloods",
        "boarding", "boat", "book", "booking", "booster", "breakfast", "briefing", "brow",
        "brunch", "builder", "bus", "call", "camera", "camp", "camping", "cancelled", "catch",
        "catch-up", "catchup", "celebration", "centre", "ceremony", "certificate", "charity",
        "chat", "check-in", "check-out", "check-up", "checkin", "checkout", "checkup",
        "chemist", "childcare", "chinese", "chiropractor", "choir", "chores", "christening",
        "church", "cinema", "claim", "class", "classes", "cleaning", "climbing", "clinic",
        "closing", "club",
        "coast", "coffee", "collection", "colour", "com", "competition", "completion",
        "concert", "conference", "consultation", "contractor", "coordination", "counselling",
        "counsellor", "course", "cricket", "cycling", "date", "day", "deadline", "debrief",
        "decorating", "defence", "delivery", "demo", "dentist", "departure", "deployment",
        "dermatologist", "dinner", "discussion", "diving", "doctor", "document", "donating",
        "donation", "draft", "dragon", "drawing", "drinks", "drive", "driving", "drop",
        "drop-off", "dvd", "east", "electrician", "electronics", "engagement", "engineering",
        "enrolment", "errands", "evening", "event", "exam", "exchange", "excursion",
        "exhibition", "facial", "fair", "family", "farewell", "feed", "feedback", "festival",
        "finance", "finish", "first", "fishing", "fitness", "flight", "follow", "football",
        "form", "four", "friend", "friends", "fundraiser", "funeral", "gallery", "game",
        "gardening", "gathering", "golf", "gp", "graduation", "grave", "groceries", "grooming",
        "group", "gym", "hair", "haircut", "handover", "hangout", "help", "hike", "hobby",
        "home", "homework", "hospital", "hotel", "house", "housewarming", "hunting", "hygiene",
        "inauguration", "induction", "inspection", "insurance", "interview", "item", "jab",
        "japanese", "job", "jogging", "journey", "karaoke", "kayaking", "kickboxing", "kickoff",
        "korean", "laptop", "launch", "laundry", "lawyer", "layover", "leavers", "leaving",
        "leaving-do", "lecture", "lecturer", "lesson", "liar", "library", "lord", "lunch",
        "mahjong", "maintenance", "makeup", "market", "massage", "match", "medical", "meeting",
        "meetup", "memorial", "mentoring", "midnight", "midterm", "monitoring", "month",
        "morning", "mortgage", "mot", "mount", "movie", "movies", "moving", "moving-in", "mum",
        "museum", "music", "musical", "nails", "national", "netball", "new", "night",
        "nightclub", "notes", "nursery", "nutritionist", "off", "onboarding", "online", "open",
        "opera", "operation", "optician", "orchestra", "order", "orientation", "out", "outing",
        "outpatient", "outreach", "package", "painting", "paper", "parcel", "parents", "park",
        "party", "passport", "payment", "performance", "pharmacy", "phone", "photo", "physio",
        "physiotherapy", "pick", "pickup", "picnic", "pitch", "planning", "plans", "play",
        "playdate", "playgroup", "plaza", "plumbing", "pm", "pottery", "practice",
        "preparation", "prescription", "presentation", "prizegiving", "procedure", "product",
        "project", "prom", "pumping", "pyjama", "quiz", "race", "recital", "referral", "refund",
        "registration", "rehearsal", "release", "removal", "renewal", "renovation", "rent",
        "repair", "reservation", "results", "resume", "retro", "retrospective", "return",
        "reunion", "review", "revision", "rings", "rollerblading", "rugby", "run", "sailing",
        "salon", "scan", "scanning", "school", "science", "screening", "search", "seminar",
        "send-off", "service", "servicing", "session", "settlement", "seven", "seventh",
        "shoot", "shopping", "show", "signing", "singing", "sister", "skiing", "skin", "skype",
        "sleepover", "smear", "snowboarding", "solicitor", "spa", "sports", "squash", "standup",
        "stay", "stop", "study", "submission", "supermarket", "supplies", "surfing", "surgery",
        "survey", "swim", "swimming", "sync", "takeaway", "talk", "tax", "taxes", "tea",
        "teams", "tennis", "test", "theater", "theatre", "theory", "therapist", "therapy",
        "ticket", "toddler", "together", "tour", "tournament", "training", "transfer", "travel",
        "treatment", "trip", "tuition", "tutorial", "tutoring", "tv", "two", "tyre", "up",
        "vaccination", "valet", "valuation", "van", "vet", "vets", "video", "viewing", "visa",
        "visit", "viva", "volunteer", "volunteering", "wake", "walk", "warranty", "wash",
        "webinar", "website", "wedding", "weekend", "welcome", "with", "work", "workout",
        "workshop", "year", "yoga", "zoom",
    )

    /**
     * Reverse lookup from word to class id, built once on first use; generate uses it to ban
     * vocabulary words that were already emitted.
     */
    private val FIXED_VOCAB_INDEX: kotlin.collections.Map<String, Int> by lazy { FIXED_VOCAB.withIndex().associate { (i, w) -> w to i } }

    /**
     * Default cap on decode steps, so a title has at most six generated words before trimming.
     */
    const val MAX_WORDS = 6
    /**
     * stableHash results fall in 0 until 8000.
     */
    const val HASH_BUCKETS = 8000
    /**
     * Function words that finish strips from the end of a title only; they stay when they appear
     * mid-title.
     */
    val TRAILING: Set<String> = setOf("a", "an", "the", "at", "to", "of", "and", "with", "for",
        "in", "on", "my", "your", "our", "from", "by", "or")
    /**
     * Score written over banned logits; it is finite, so the masked row's softmax stays finite.
     */
    const val NEG_INF: Float = -30.0f

    /** FNV-1a 32-bit hash over the string's Unicode CODE POINTS, mod [nBuckets]. */
    fun stableHash(word: String, nBuckets: Int = HASH_BUCKETS): Int {
        // A Long holds the 32-bit state: h stays below 2^32 and the prime is below 2^25, so the
        // product stays below 2^57 and the mask brings it back to 32 bits.
        var h = 2_166_136_261L
        for (raw in CodePoints.of(word)) {
            h = h xor raw.toLong()
            h = (h * 16_777_619L) and 0xFFFFFFFFL
        }
        // h is masked and never negative, so the result lies in 0 until nBuckets; an nBuckets of
        // zero throws ArithmeticException.
        return (h % nBuckets).toInt()
    }

    /**
     * Class ids 0 until VOCAB_SIZE are the fixed words; copy class VOCAB_SIZE + p emits input word
     * p.
     */
    val VOCAB_SIZE: Int get() = FIXED_VOCAB.size
    // One copy class per input position (inputs are capped at 56 words), then the end class.
    val END_CLASS: Int get() = VOCAB_SIZE + TitleMakerData.MAX_IN
    /**
     * Total class count, one past END_CLASS.
     */
    val NUM_CLASSES: Int get() = END_CLASS + 1

    /**
     * Words containing a digit or a placeholder are never copied, and words of three or more code
     * points always may be; shorter words are copyable only if their original is non-empty,
     * uppercase and longer than one code point, so "gp" from "GP" is allowed while "i" from "I" or
     * a null original is banned.
     */
    fun copyForbidden(word: String, wordOriginal: String?): Boolean {
        if (word.any { it.isDigit() } || TitleMakerData.placeholderKind(word) != null) return true
        if (CodePoints.length(word) >= 3) return false
        return !(!wordOriginal.isNullOrEmpty() && CodePoints.isUpper(wordOriginal) && CodePoints.length(wordOriginal) > 1)
    }

    fun generate(
        inputWords: List<String>, tagIds: IntArray?, flagIds: IntArray?,
        originals: List<String>?,
        encode: (LongArray, LongArray, LongArray) -> Any?,
        step: (Long, Any?) -> Pair<FloatArray, Any?>,
        maxWords: Int = MAX_WORDS,
    ): Pair<List<String>, List<Float>> {
        val n = inputWords.size
        // Empty input throws IllegalStateException before encode is called.
        check(n > 0) { "Cannot pack empty tensors." }
        // Missing tags default to NONE_TAG and missing flags to 0; supplied arrays and originals
        // need at least n entries.
        val tags = tagIds ?: IntArray(n) { TitleMakerData.NONE_TAG }
        val flags = flagIds ?: IntArray(n)
        // encode runs once; its state goes to the first step, and each step returns the state for
        // the next.
        var state = encode(
            LongArray(n) { stableHash(inputWords[it]).toLong() },
            LongArray(n) { tags[it].toLong() },
            LongArray(n) { flags[it].toLong() })

        val wordsOut = mutableListOf<String>()
        val probs = mutableListOf<Float>()
        val usedPositions = mutableSetOf<Int>()
        val usedWords = mutableSetOf<String>()
        val copyForbiddenPositions = (0 until n).filterTo(mutableSetOf()) {
            copyForbidden(inputWords[it], originals?.get(it)) }
        // The decoder's first input is the hash of "<sos>"; after that it is the hash of the
        // emitted word, never a class id.
        var decodeIn = stableHash("<sos>").toLong()

        repeat(maxWords) {
            val (raw, newState) = step(decodeIn, state)
            state = newState
            // Masking works on a copy, so the array returned by step is left as it was.
            val logits = raw.copyOf()
            val forbidden = mutableSetOf<Int>()
            // A copy position may be used once, and positions rejected by copyForbidden are never
            // offered.
            for (pos in (usedPositions + copyForbiddenPositions)) forbidden += VOCAB_SIZE + pos
            // A word emitted either way blocks its vocabulary class and every input position
            // holding the same word; emitting "lunch" from the vocabulary also bans copying
            // "lunch" from the input.
            for (word in usedWords) {
                FIXED_VOCAB_INDEX[word]?.let { forbidden += it }   // no-op for input-only words
                inputWords.forEachIndexed { pos, iw -> if (iw == word) forbidden += VOCAB_SIZE + pos }
            }
            // Logits must have at least NUM_CLASSES entries, or this write or the argmax can go
            // out of bounds.
            for (c in forbidden) logits[c] = NEG_INF
            val idx = SlotReaderDecoder.argmax(logits)
            // The probability comes from the masked logits and is recorded even when the end class
            // wins.
            val p = SlotReaderDecoder.softmax(logits)[idx]
            probs += p
            // The end class adds no word, but its probability stays in probs.
            if (idx == END_CLASS) return wordsOut to probs
            val word: String
            if (idx < VOCAB_SIZE) {
                word = FIXED_VOCAB[idx]
            } else {
                val pos = idx - VOCAB_SIZE
                // A copy class past the real input length (n up to MAX_IN - 1), or any index above
                // END_CLASS, ends decoding like the end class.
                if (pos >= n) return wordsOut to probs
                usedPositions += pos
                word = inputWords[pos]
            }
            usedWords += word
            wordsOut += word
            decodeIn = stableHash(word).toLong()
        }
        // Reached only when maxWords steps pass without an end class, giving maxWords words and
        // probabilities.
        return wordsOut to probs
    }

    /**
     * words and originals each hold at most MAX_IN tokens, and generate pairs them by position.
     */
    class Input(val words: List<String>, val originals: List<String>, val tags: IntArray, val flags: IntArray)
    /**
     * maker is the finished title or null; makerConf is the lowest step probability; words and
     * probs are the raw decoder output before trimming and recasing.
     */
    class Made(val maker: String?, val makerConf: Float, val words: List<String>, val probs: List<Float>)

    fun input(forMaker: String, slots: kotlin.collections.Map<String, List<String>>?): Input {
        /**
         * Both tokenisations are cut to MAX_IN so every copy position has a class; originals are
         * read by the index of words, so the two tokenisers must align.
         */
        val w = TitleMakerData.tok(forMaker).take(TitleMakerData.MAX_IN)
        val o = TitleMakerData.tokOriginal(forMaker).take(TitleMakerData.MAX_IN)
        val (tags, flags) = TitleMakerData.tagInputWords(w, slots, forMaker)
        return Input(w, o, tags, flags)
    }

    fun finish(words: List<String>, forMaker: String): String? {
        var ws = words
        // Stripping repeats, so ["lunch", "with", "the"] becomes ["lunch"].
        while (ws.isNotEmpty() && ws.last() in TRAILING) ws = ws.dropLast(1)
        val original = mutableMapOf<String, String>()
        // Walking backwards lets the earliest spelling overwrite later ones, so "GP ... gp" keeps
        // "GP".
        for (w in recaseWords(forMaker).reversed()) original[w.lowercase()] = w   // first wins
        val title = ws.joinToString(" ") { w ->
            val o = original[w]
            // Lookup uses the generated word as is, so it matches only a lowercase form; "gp" with
            // source "GP" gives "GP", while "lunch" with no different spelling gives "Lunch".
            if (o != null && o != w) o else w.replaceFirstChar { it.uppercase() }
        }
        // Null when nothing was generated or every word was a trailing function word.
        return title.ifEmpty { null }
    }

    // Splits into runs of ASCII letters, digits and apostrophes.
    private fun recaseWords(s: String): List<String> {
        // Every other character, including non-ASCII letters, acts as a separator and is dropped,
        // so "don't-stop" gives ["don't", "stop"].
        val out = mutableListOf<String>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c !in 'a'..'z' && c !in 'A'..'Z' && c !in '0'..'9' && c != '\'') { i++; continue }
            var j = i
            while (j < s.length && (s[j] in 'a'..'z' || s[j] in 'A'..'Z' || s[j] in '0'..'9' || s[j] == '\'')) j++
            out += s.substring(i, j)
            i = j
        }
        return out
    }

    fun make(
        forMaker: String, slots: kotlin.collections.Map<String, List<String>>?,
        encode: (LongArray, LongArray, LongArray) -> Any?,
        step: (Long, Any?) -> Pair<FloatArray, Any?>,
    ): Made {
        val inp = input(forMaker, slots)
        val (words, probs) = generate(inp.words, inp.tags, inp.flags, inp.originals, encode, step)
        // Confidence is the weakest step; probs is empty only when maxWords is not positive,
        // giving 0.
        val conf = if (probs.isNotEmpty()) probs.min() else 0.0f
        return Made(finish(words, forMaker), conf, words, probs)
    }
}
