package com.ralrazo.seq2seq.tokenizer

/**
 * DSL (Domain Specific Language) için sözlük tanımı.
 *
 * Token ID'leri listedeki sıraya göre verilir; sıralama değişirse
 * model çıktıları yanlış yorumlanır.
 *
 * Ayraçlar (! ~ < > = ( ) __ _ ,) ayrı token olarak korunur.
 */
object DslVocabulary {
    /**
     * Special tokens take IDs 0 to 3 in this order: PAD 0, UNK 1, BOS 2, EOS 3.
     */
    const val PAD  = "[PAD]"
    const val UNK  = "[UNK]"
    const val BOS  = "[BOS]"
    const val EOS  = "[EOS]"

    /**
     * Geçerli token listesi.
     * Sıra DEĞİŞTİRİLEMEZ; tokenToId ve idToToken haritaları buna göre üretilir.
     */
    val TOKENS: List<String> = buildList {
        // --- Özel token'lar (ID 0-3) ---
        addAll(listOf(PAD, UNK, BOS, EOS))

        // --- Ayraçlar (ID 4+) ---
        addAll(listOf(
            ",",
            "!",
            "~",
            "<",
            ">",
            "=",
            "(",
            ")",
            "__",
            "_",
        ))

        // --- Sayılar: 1..31 ve -1..-31 (0 yok) ---
        for (i in 1..31) add(i.toString())
        // Positive numbers sit at IDs 14 to 44 and negatives at 45 to 75, so "n" has ID 13+n and
        // "-n" has ID 44+n.
        for (i in 1..31) add("-$i")

        // --- Kısaltmalar: Haftanın günleri ---
        addAll(listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"))
        // --- Kısaltmalar: Ayların adları ---
        addAll(listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"))

        // The DSL tokenizer keeps case, so "Day" and "DAY", "Month" and "MONTH" are distinct
        // tokens with separate IDs.
        addAll(listOf("Day", "Month", "WE", "WD", "WORKDAY", "MOON"))

        addAll(listOf("OF", "DAY", "WEEK", "MONTH", "YEAR"))

        // --- Ayın Evreleri ---
        addAll(listOf(
            "FULL",
            "NEW",
            "WAXING_CRESCENT",
            "FIRST_QUARTER",
            "WAXING_GIBBOUS",
            "WANING_GIBBOUS",
            "LAST_QUARTER",
            "WANING_CRESCENT"
        ))
    }

    /** String → ID eşleme tablosu */
    val tokenToId: Map<String, Int> = TOKENS.withIndex().associate { (i, t) -> t to i }

    /** ID → String eşleme tablosu (decode için) */
    val idToToken: Array<String> = TOKENS.toTypedArray()

    /**
     * 114 with the list as shown; the last moon phase has ID 113.
     */
    val size: Int get() = TOKENS.size

    /** Decode sırasında sonuçtan çıkarılması gereken özel token'lar */
    val STRIP_ON_DECODE: Set<String> = setOf(PAD, BOS, EOS)
}
