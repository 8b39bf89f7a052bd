/*
 * Parses a binary colour model held in a NeuralBuffer and exposes its sections as typed fields.
 * The init block checks a four-byte tag and a version, then walks a table of contents into a
 * name-to-Section map. Property initialisers then look sections up by name through section(),
 * which also checks the type code. Each section is either wrapped in a view (I8, U8, U16, U32,
 * F32), copied into a plain array, or decoded into scalars and strings. Properties initialise in
 * declaration order right after init, so construction reads every listed section and fails on the
 * first one that is missing or has the wrong type.
 */
package com.ralrazo.colour.neural

/**
 * Reader for the packed colour model.
 *
 * The file starts with a small TOC mapping a section name to (type, length,
 * offset). Numerical arrays are returned as one of the typed view classes
 * or copied into plain arrays; scalar and string sections are eagerly
 * inflated.
 */
internal class NeuralColourData(private val buf: NeuralBuffer) {

    /**
     * Type is the one-byte code from the table of contents; the readers below expect 1 for I8, 2
     * for U8, 3 for U16, 4 for U32, 5 for F32, 6 for a double scalar and 7 for a string list.
     */
    private class Section(val type: Int, val length: Int, val offset: Int)

    /**
     * Filled by init before any property initialiser below runs, because init is declared first;
     * if a name appears twice in the table, the later entry overwrites the earlier one.
     */
    private val sections: Map<String, Section>

    init {
        /**
         * The first four bytes must spell NCOL, each byte taken as one character code.
         */
        val magic = (0..3).map { buf.byte_(it).toInt().toChar() }.joinToString("")
        require(magic == "NCOL") { "not a packed colour model" }
        val version = buf.int_(4)
        require(version == 1) { "unsupported colour model format $version" }
        val count = buf.int_(8)
        /**
         * Sized at twice the entry count so the default load factor never forces a rehash while
         * filling.
         */
        val map = HashMap<String, Section>(count * 2)
        // Each TOC entry: 2-byte name length, the UTF-8 name, then a 13-byte
        // record that starts with type (1 byte), length (4) and offset (4).
        var pos = 16
        /**
         * Entries are packed back to back from byte 16, so pos must advance by exactly each
         * entry's size or every later entry is misread; bytes 12 to 15 of the header are not read.
         */
        repeat(count) {
            // The name length is unsigned, so the mask keeps a stored 0x8001 at 32769 instead of a
            // negative number.
            val nl = buf.short_(pos).toInt() and 0xFFFF
            val name = ByteArray(nl) { i -> buf.byte_(pos + 2 + i) }.decodeToString()
            // With a one-byte name such as K at pos 16, the name sits at byte 18, the record at
            // 19, and the next entry starts at 19 + 13 = 32.
            pos += 2 + nl
            val type = buf.byte_(pos).toInt()
            val length = buf.int_(pos + 1)
            val offset = buf.int_(pos + 5)
            // Only the first nine of the 13 record bytes are read; the other four are skipped.
            pos += 13
            map[name] = Section(type, length, offset)
        }
        sections = map
    }

    // -- typed section readers ------------------------------------------------

    private fun section(name: String, type: Int): Section {
        // A missing name throws IllegalStateException and a wrong type code throws
        // IllegalArgumentException; every typed reader below rejects sections this way.
        val s = sections[name] ?: error("colour model has no $name")
        require(s.type == type) { "$name is type ${s.type}, not $type" }
        return s
    }

    /**
     * A type 6 section stores one double at its offset; its length is not consulted.
     */
    private fun scalar(name: String): Double =
        buf.double_(section(name, 6).offset)

    /**
     * Truncates toward zero, so a stored 2.9 reads as 2 and -2.9 as -2.
     */
    private fun int(name: String): Int = scalar(name).toInt()

    private fun i8(name: String): I8 {
        val s = section(name, 1)
        return I8(buf, s.offset, s.length)
    }

    private fun u8(name: String): U8 {
        val s = section(name, 2)
        return U8(buf, s.offset, s.length)
    }

    private fun u16(name: String): U16 {
        val s = section(name, 3)
        return U16(buf, s.offset, s.length)
    }

    private fun u32(name: String): U32 {
        val s = section(name, 4)
        return U32(buf, s.offset, s.length)
    }

    private fun f32(name: String): F32 {
        val s = section(name, 5)
        return F32(buf, s.offset, s.length)
    }

    private fun floats(name: String): FloatArray = f32(name).toFloatArray()

    /**
     * Type 7 layout: an int count n, then n + 1 little-endian int offsets into the data block,
     * then the data block itself; word i spans bytes offs[i] until offs[i + 1].
     */
    private fun strings(name: String): List<String> {
        val s = section(name, 7)
        val n = buf.int_(s.offset)
        // One bulk read each for the offset table and the UTF-8 data block.
        val offBytes = ByteArray(4 * (n + 1))
        buf.bytes(s.offset + 4, offBytes, 0, offBytes.size)
        // Assembled by hand from the bulk-read bytes; bytes 05 00 00 00 give 5.
        val offs = IntArray(n + 1) { i ->
            val o = 4 * i
            (offBytes[o].toInt() and 0xFF) or
                    ((offBytes[o + 1].toInt() and 0xFF) shl 8) or
                    ((offBytes[o + 2].toInt() and 0xFF) shl 16) or
                    ((offBytes[o + 3].toInt() and 0xFF) shl 24)
        }
        // The last offset is the total data length; for n = 2 with offsets 0, 3, 7 the block is 7
        // bytes, starts at offset + 4 + 12, and yields words from ranges 0 to 3 and 3 to 7.
        val bytes = ByteArray(offs[n])
        buf.bytes(s.offset + 4 + 4 * (n + 1), bytes, 0, bytes.size)
        return List(n) { i -> bytes.decodeToString(offs[i], offs[i + 1]) }
    }

    /**
     * String section as a flat byte buffer + offset table.
     */
    class StringBytes(val bytes: ByteArray, val starts: IntArray) {
        /**
         * One less than the offset count, because the end of word i is stored at starts[i + 1].
         */
        val size: Int get() = starts.size - 1
        fun string(i: Int): String =
            bytes.decodeToString(starts[i], starts[i + 1])
    }

    /** `graph.vocab` without inflating a [String] per word. */
    fun vocabBytes(): StringBytes = stringBytes("graph.vocab")

    /** One word of `graph.vocab` - no whole-vocabulary string array. */
    fun word(i: Int): String {
        // Reads only the two offsets around word i and then only that word's bytes; i must lie in
        // 0 until vocabSize.
        val s = section("graph.vocab", 7)
        val a = buf.int_(s.offset + 4 + 4 * i)
        val b = buf.int_(s.offset + 4 + 4 * (i + 1))
        val bytes = ByteArray(b - a)
        // The data block begins after the count and the vocabSize + 1 offsets, so with vocabSize 2
        // and a = 3 the word starts at offset + 4 + 12 + 3.
        buf.bytes(s.offset + 4 + 4 * (vocabSize + 1) + a, bytes, 0, bytes.size)
        return bytes.decodeToString()
    }

    /**
     * Same layout as strings, but keeps the raw bytes and offsets so callers can decode or hash
     * single words on demand.
     */
    private fun stringBytes(name: String): StringBytes {
        val s = section(name, 7)
        val n = buf.int_(s.offset)
        val offBytes = ByteArray(4 * (n + 1))
        buf.bytes(s.offset + 4, offBytes, 0, offBytes.size)
        val offs = IntArray(n + 1) { i ->
            val o = 4 * i
            (offBytes[o].toInt() and 0xFF) or
                    ((offBytes[o + 1].toInt() and 0xFF) shl 8) or
                    ((offBytes[o + 2].toInt() and 0xFF) shl 16) or
                    ((offBytes[o + 3].toInt() and 0xFF) shl 24)
        }
        val bytes = ByteArray(offs[n])
        buf.bytes(s.offset + 4 + 4 * (n + 1), bytes, 0, bytes.size)
        return StringBytes(bytes, offs)
    }

    /**
     * Detects optional and numbered sections; a call with a name string resolves to this function,
     * not to the has byte-array property below.
     */
    private fun has(name: String): Boolean = sections.containsKey(name)

    // -- anchors --------------------------------------------------------------

    /** Number of colour anchors. */
    val k = int("K")

    /** Anchor colours in OKLab. */
    val hexOklab = f32("anchors.hexOklab")

    /** Anchor centres as a plain [FloatArray]. */
    val centres: FloatArray = floats("anchors.centres")

    /** Family index per anchor. */
    val family = u8("anchors.fam")

    /**
     * Calibrated relation thresholds (the `anchors.alt` group; keys are the
     * part after `anchors.alt.`).
     */
    val alt: Map<String, Double> =
        ALT_KEYS.associateWith { scalar("anchors.alt.$it") }

    // -- GNN ------------------------------------------------------------------

    /** GNN input dimension. */
    val d = int("gnn.D")

    /** Quantised input values. */
    val xq = i8("gnn.xq")

    /** Scales for [xq]. */
    val xs = floats("gnn.xs")

    /** Input mean. */
    val mu = floats("gnn.mu")

    /** Input projection. */
    val p = floats("gnn.P")

    val w1: Dense = dense("gnn.w1")

    val u1: Dense = dense("gnn.u1")

    val w2: Dense = dense("gnn.w2")

    val u2: Dense = dense("gnn.u2")

    /** Output layer. */
    val out: Dense = dense("gnn.out")

    // -- graph ---------------------------------------------------------------

    /** Number of nodes in the graph. */
    val n = int("graph.N")

    /** Edges per node. */
    val fanout = int("graph.fanout")

    /** Temperature for the KNN read-out. */
    val knnTemp = scalar("graph.knnTemp")

    /** Number of words in `graph.vocab` (the first int of the string section). */
    val vocabSize = buf.int_(section("graph.vocab", 7).offset)

    /** Neighbour node ids per node. */
    val nbr = u16("graph.nbr")

    /** Quantised neighbour weights. */
    val nw = u8("graph.nw")

    /** Evidence CSR start offsets per node. */
    val evPtr = u32("graph.evPtr").toIntArray()

    /** Evidence indices (one byte each). */
    val evI = u8("graph.evI").toByteArray()

    /** Evidence probabilities (one byte each). */
    val evP = u8("graph.evP").toByteArray()

    /** Per-node "has any evidence" flag. */
    val has = u8("graph.has").toByteArray()

    /** Per-node "is a name" flag. */
    val isName = u8("graph.name").toByteArray()

    /** Per-node lemma flag. */
    val isLemma = u8("graph.lemma.isLemma")

    /** Lemma node id per node. */
    val lemmaNode = u16("graph.lemma.lemmaNode")

    /** The lemma whitelist, stored as one newline-separated string. */
    val keep: Set<String> = strings("graph.lemma.keep").single().split("\n").toSet()

    /** Word form to base form lookup. */
    val forms: Map<String, String> =
        strings("graph.lemma.forms.#keys").zip(strings("graph.lemma.forms.#values")).toMap()

    val stop: Set<String> = strings("graph.lemma.stop").toSet()

    /** Morphy suffix rules as (suffix, replacement) pairs. */
    val morphy: List<Pair<String, String>> =
        generateSequence(0) { it + 1 }
            .takeWhile { has("graph.lemma.morphy.$it") }
            .map { i ->
                val v = strings("graph.lemma.morphy.$i")
                // Only the first two strings of each numbered section are used, and a section with
                // fewer than two throws; numbering must run from 0 without gaps, since takeWhile
                // stops at the first missing index.
                v[0] to v[1]
            }
            .toList()
    val lemmaShare = scalar("graph.lemma.share")

    /** Synonym node ids per node. */
    val synonyms: Map<Int, List<Int>> = run {
        // The a and b sections are parallel: pair i links node a[i] to b[i], and a repeated a
        // value collects all its partners in file order.
        val a = u16("graph.synonyms.a").toIntArray()
        val b = u16("graph.synonyms.b").toIntArray()
        buildMap<Int, MutableList<Int>> {
            for (i in 0 until a.size) {
                // b must be at least as long as a, or this lookup throws.
                getOrPut(a[i]) { ArrayList() }.add(b[i])
            }
        }
    }

    /** Synonym weight per node. */
    val synWeight: Map<Int, Float> = run {
        // Parallel arrays as well; if a node id repeats, associate keeps the last weight.
        val wn = u16("graph.synonyms.wn").toIntArray()
        val wv = floats("graph.synonyms.wv")
        (0 until wn.size).associate { wn[it] to wv[it] }
    }

    /** Per-node colour entries: anchor indices and their values. */
    val entryColours: Map<Int, Pair<IntArray, FloatArray>> = run {
        // Rows have a fixed width of top: row r owns idx and val slots r * top until (r + 1) *
        // top, so with top = 4 row 2 takes slots 8 to 11; a repeated node keeps its last row.
        val top = int("graph.entries.top")
        val node = u16("graph.entries.node").toIntArray()
        val idx = u16("graph.entries.idx").toIntArray()
        val v = floats("graph.entries.val")
        (0 until node.size).associate { r ->
            node[r] to (idx.copyOfRange(r * top, (r + 1) * top) to v.copyOfRange(r * top, (r + 1) * top))
        }
    }

    val entryShare = scalar("graph.entries.share")

    /** Entry node ids. */
    val entryNodes = u16("entries2.node")
    val entryMax = int("graph.entries.max")

    // -- concepts -------------------------------------------------------------

    val concepts: ConceptData = run {
        val c = "concepts2"
        // names drives the on and strength maps, so every name needs its own on and strength
        // scalar sections; on is true for any nonzero stored value.
        val names = strings("$c.names")
        ConceptData(
            names = names,
            on = names.associateWith { scalar("$c.on.$it") != 0.0 },
            strength = names.associateWith { scalar("$c.strength.$it") },
            poles = generateSequence(0) { it + 1 }
                .takeWhile { has("$c.poles.$it.concept") }
                .map { i ->
                    val at = "$c.poles.$i"
                    // Poles come from numbered groups starting at 0 until a group lacks its
                    // concept section. The concept, pole and kind sections must each hold exactly
                    // one string, and add is true only when kind equals add. labs stays null when
                    // its section is absent.
                    Pole(
                        concept = strings("$at.concept").single(),
                        pole = strings("$at.pole").single(),
                        add = strings("$at.kind").single() == "add",
                        y = floats("$at.y"),
                        labs = if (has("$at.labs")) floats("$at.labs") else null,
                        transform = if (!has("$at.transform.dL") && !has("$at.transform.c") &&
                            !has("$at.transform.hue")
                        ) {
                            // A transform is built only if dL, c or hue is present; a group with
                            // only a turn section gets null here.
                            null
                        } else {
                            // Absent parts take fixed values: dL 0.0, c 1.0, hue null and turn
                            // 0.0, so a group with only c = 0.5 yields Transform(0.0, 0.5, null,
                            // 0.0).
                            Transform(
                                dL = if (has("$at.transform.dL")) scalar("$at.transform.dL") else 0.0,
                                c = if (has("$at.transform.c")) scalar("$at.transform.c") else 1.0,
                                hue = if (has("$at.transform.hue")) scalar("$at.transform.hue") else null,
                                turn = if (has("$at.transform.turn")) scalar("$at.transform.turn") else 0.0,
                            )
                        },
                    )
                }
                .toList(),
            titlePoles = generateSequence(0) { it + 1 }
                .takeWhile { has("$c.titlePoles.$it.pole") }
                .map { i ->
                    val at = "$c.titlePoles.$i"
                    // Title poles use the same numbered-group scheme keyed on the pole section;
                    // pole is stored as a double and truncated to Int.
                    TitlePole(
                        pole = int("$at.pole"),
                        axis = floats("$at.axis"),
                        line = scalar("$at.line"),
                        top = scalar("$at.top"),
                    )
                }
                .toList(),
            node = u16("$c.node").toIntArray(),
            pole = u8("$c.pole").toIntArray(),
            weight = floats("$c.w"),
            addShare = scalar("$c.k.addShare"),
            wideH = scalar("$c.k.wideH"),
            multBoost = scalar("$c.k.multBoost"),
            hueKeep = scalar("$c.k.hueKeep"),
            indirect = scalar("$c.k.indirect"),
            topPoles = int("$c.k.topPoles"),
            ownFull = scalar("$c.k.ownFull"),
            spread = scalar("$c.k.spread"),
        )
    }

    class ConceptData(
        val names: List<String>,
        val on: Map<String, Boolean>,
        val strength: Map<String, Double>,
        val poles: List<Pole>,
        val titlePoles: List<TitlePole>,
        val node: IntArray,
        val pole: IntArray,
        val weight: FloatArray,
        val addShare: Double,
        val wideH: Double,
        val multBoost: Double,
        val hueKeep: Double,
        val indirect: Double,
        val topPoles: Int,
        val ownFull: Double,
        val spread: Double,
    )

    class Pole(
        val concept: String,
        val pole: String,
        val add: Boolean,
        val y: FloatArray,
        val labs: FloatArray?,
        val transform: Transform?,
    )

    class TitlePole(
        val pole: Int,
        val axis: FloatArray,
        val line: Double,
        val top: Double,
    )

    /**
     * Only hue records absence as null; dL, c and turn always hold a number once the defaults
     * above are applied.
     */
    class Transform(
        val dL: Double,
        val c: Double,
        val hue: Double?,
        val turn: Double,
    )

    /** Sparse mass table (CSR): row pointers, poles and values. */
    val massPtr = u32("concepts2.mass.ptr").toIntArray()
    /**
     * Unlike massPtr, the pole and value columns stay as U8 and U16 views and are not converted
     * with toIntArray.
     */
    val massPole = u8("concepts2.mass.pole")
    val massVal = u16("concepts2.mass.val")

    /**
     * peak, conc and idf stay as F32 views while the other weights become FloatArrays; b2 is a
     * stored double narrowed to Float.
     */
    val importance = Importance(
        w1 = floats("importance.w1"),
        b1 = floats("importance.b1"),
        w2 = floats("importance.w2"),
        b2 = scalar("importance.b2").toFloat(),
        peak = f32("importance.peak"),
        conc = f32("importance.conc"),
        idf = f32("importance.idf"),
        inMem = u8("importance.inMem").toByteArray(),
    )

    class Importance(
        val w1: FloatArray, val b1: FloatArray, val w2: FloatArray, val b2: Float,
        val peak: F32, val conc: F32, val idf: F32, val inMem: ByteArray,
    )

    val modifierWords = strings("modifiers.words")
    val modifierMap = u16("modifiers.map")

    /** Words listed as colour modifiers. */
    val colourWords: Set<String> = strings("modifiers.colourWords").toSet()

    /** OKLab of each colour modifier node. */
    val colourLab: Map<Int, FloatArray> = run {
        // Labs are packed three floats per node in ns order, so node ns[2] gets slots 6, 7 and 8;
        // a repeated node keeps its last triple.
        val ns = u16("modifiers.colourNode").toIntArray()
        val lab = floats("modifiers.colourLab")
        ns.indices.associate { ns[it] to lab.copyOfRange(3 * it, 3 * it + 3) }
    }

    val apostrophes = Apostrophes(
        buckets = int("apostrophes.buckets"),
        word = floats("apostrophes.word"),
        next = floats("apostrophes.next"),
        w1 = floats("apostrophes.w1"),
        b1 = floats("apostrophes.b1"),
        w2 = floats("apostrophes.w2"),
        b2 = floats("apostrophes.b2"),
        names = run {
            // Names are never decoded to strings: each word's UTF-8 byte range is hashed with
            // WordIndex.hash and stored against its index i.
            val nb = stringBytes("apostrophes.names")
            WordIndex(nb.size).also { idx ->
                for (i in 0 until nb.size) {
                    idx.put(WordIndex.hash(nb.bytes, nb.starts[i], nb.starts[i + 1]), i)
                }
            }
        },
        extraWords = strings("apostrophes.extraWords").toHashSet(),
    )

    class Apostrophes(
        val buckets: Int,
        val word: FloatArray, val next: FloatArray,
        val w1: FloatArray, val b1: FloatArray,
        val w2: FloatArray, val b2: FloatArray,
        internal val names: WordIndex,
        val extraWords: Set<String>,
    )

    /**
     * Per-node corrections: anchor indices and their quantised weights,
     * normalised so each row sums to one.
     */
    val corrections: Map<Int, Pair<IntArray, FloatArray>> = run {
        // Each row's quantised weights are divided by their sum; with top = 3 and q = 3, 1, 0 the
        // sum is 4 and the weights become 0.75, 0.25 and 0. A row whose q values are all zero
        // yields NaN weights.
        val top = int("corrections.top")
        val node = u16("corrections.node").toIntArray()
        val idx = u16("corrections.idx").toIntArray()
        val q = u8("corrections.q").toIntArray()
        node.indices.associate { r ->
            var t = 0.0
            // The sum is a Double, so the division below is floating-point rather than integer
            // division.
            for (j in 0 until top) {
                t += q[r * top + j]
            }
            node[r] to (idx.copyOfRange(r * top, (r + 1) * top) to
                    FloatArray(top) { (q[r * top + it] / t).toFloat() })
        }
    }

    /**
     * attB is a stored double narrowed to Float, and piecesQ is kept as an I8 view next to its
     * float scales piecesS.
     */
    val events = run {
        val p = "events"
        Events(
            groups = strings("$p.groups"),
            hex = strings("$p.hex"),
            smoothH = scalar("$p.smoothH"),
            share = scalar("$p.share"),
            names = strings("$p.names"),
            nameGroup = u8("$p.nameGroup").toIntArray(),
            gids = strings("$p.gids"),
            threshold = scalar("$p.threshold"),
            piecesQ = i8("$p.piecesQ"),
            piecesS = floats("$p.piecesS"),
            attW = floats("$p.attW"),
            attB = scalar("$p.attB").toFloat(),
            outW = floats("$p.outW"),
            outB = floats("$p.outB"),
        )
    }

    class Events(
        val groups: List<String>, val hex: List<String>,
        val smoothH: Double, val share: Double,
        val names: List<String>, val nameGroup: IntArray, val gids: List<String>,
        val threshold: Double,
        val piecesQ: I8, val piecesS: FloatArray,
        val attW: FloatArray, val attB: Float,
        val outW: FloatArray, val outB: FloatArray,
    )

    /** The `entries2.keys` string section. */
    fun entryKeys(): StringBytes = stringBytes("entries2.keys")

    /**
     * Reads five sections under one layer prefix: out and in are integer scalars, and the
     * quantised weights are copied out of their I8 view into a ByteArray.
     */
    private fun dense(path: String) = Dense(
        out = int("$path.out"),
        inp = int("$path.in"),
        q = i8("$path.q").toByteArray(),
        s = floats("$path.s"),
        b = floats("$path.b"),
    )

    /**
     * One dense layer: quantised weights [q] with scales [s], and bias [b].
     */
    class Dense(
        val out: Int,
        val inp: Int,
        val q: ByteArray,
        val s: FloatArray,
        val b: FloatArray,
    )

    /**
     * The alt map gets exactly these 15 keys, each read from anchors.alt.<key>; a key listed here
     * without a matching type 6 section makes construction fail.
     */
    private companion object {
        /** Keys of the `anchors.alt` scalar group. */
        val ALT_KEYS = listOf(
            "N_ALTS", "MIN_ALTS", "MIN_SHARE", "MIN_MASS", "MIN_DE", "SHADE_DL",
            "MAX_DL", "SHADE_DC", "LOOSE_DE", "LOOSE_DL", "HUE_KEEP", "GREY_C",
            "MORE_SHARE", "MORE_MASS", "MORE_N",
        )
    }
}
