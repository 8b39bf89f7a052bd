package com.ralrazo.seq2seq.tokenizer

/**
 * DSL tükleyici — DSL sorgularını token ID dizisine dönüştürür.
 *
 * Tasarım ilkeleri:
 * - Harf dönüşümü yapılmaz: token'lar yazıldığı gibi alınır
 * - Bileşik token'lar (WAXING_CRESCENT, WAXING_GIBBOUS vb.) tercihli eşleşir
 */
class DslTokenizer {

    /**
     * Sorted longest first so a longer compound wins over a shorter one it starts with. The plain
     * word reader stops at '_', so without this list "WAXING_CRESCENT" would split into "WAXING",
     * "_", "CRESCENT".
     */
    companion object {
        // Uzundan kısaya sıralanmış liste — tokenize sırasında tekrar hesaplanmaz
        private val COMPOUND_TOKENS = listOf(
            "WAXING_CRESCENT",
            "WAXING_GIBBOUS",
            "WANING_GIBBOUS",
            "WANING_CRESCENT",
            "FIRST_QUARTER",
            "LAST_QUARTER"
        ).sortedByDescending { it.length }
    }

    /**
     * Girdi DSL sorgusunu token listesine dönüştürür.
     */
    fun tokenize(input: String): List<String> {
        val tokens = mutableListOf<String>()
        var i = 0

        while (i < input.length) {
            // Only the space character is skipped; tabs and newlines fall through to the
            // single-character case and encode as [UNK].
            val ch = input[i]

            // Boşlukları atla
            if (ch == ' ') {
                i++
                continue
            }

            // Çoklu _ token'ı (__) — önce okunur, tek _ ile çakışmayı önlemek için
            if (input.startsWith("__", i)) {
                // Checked before the single-character fallback so "__" stays one token instead of
                // two "_" tokens.
                tokens.add("__")
                i += 2
                continue
            }

            // Negatif sayılar: -1, -15 gibi
            // '-' bir sonraki karakter rakam ise negatif sayı sayılır
            if (ch == '-' && i + 1 < input.length && input[i + 1].isDigit()) {
                // A '-' not followed by a digit becomes its own token, which is not in the
                // vocabulary and encodes as [UNK].
                val (token, end) = readNumber(input, i)
                tokens.add(token)
                i = end
                continue
            }

            // Pozitif sayılar: 1, 31 gibi
            if (ch.isDigit()) {
                val (token, end) = readNumber(input, i)
                tokens.add(token)
                i = end
                continue
            }

            // Harfle başlayan kelimeler
            if (ch.isLetter()) {
                val (token, end) = readWord(input, i)
                tokens.add(token)
                i = end
                continue
            }

            // Diğer tüm karakterler tek token
            tokens.add(ch.toString())
            i++
        }

        return tokens
    }

    /**
     * Pozitif veya negatif sayı okur.
     */
    private fun readNumber(input: String, start: Int): Pair<String, Int> {
        var i = start
        // Digits are read with no length limit; values outside 1..31 and -1..-31, such as "0" or
        // "32", encode as [UNK].
        if (input[i] == '-') i++  // '-' karakterini atla
        while (i < input.length && input[i].isDigit()) i++
        return input.substring(start, i) to i
    }

    /**
     * Harf / rakam içeren kelimeyi okur.
     * Önce bileşik token eşleşmesi dener (en uzun öncelikli).
     */
    private fun readWord(input: String, start: Int): Pair<String, Int> {
        // Bileşik token eşleşmesi
        for (compound in COMPOUND_TOKENS) {
            // A compound matches only at end of input or when the next character is not a letter,
            // digit or '_', so "WAXING_CRESCENT2" falls back to the plain reader.
            if (input.startsWith(compound, start) &&
                !input.getOrNull(start + compound.length)?.let { isIdentifierChar(it) }.let { it ?: false }) {
                return compound to (start + compound.length)
            }
        }

        // Genel kelime okuma
        var i = start
        // Letters and digits run together, so "Mon1" is one token and encodes as [UNK].
        while (i < input.length && input[i].isLetterOrDigit()) i++
        return input.substring(start, i) to i
    }

    private fun isIdentifierChar(ch: Char?): Boolean =
        ch != null && (ch.isLetterOrDigit() || ch == '_')

    /**
     * Girdi sorgusunu sonuç ID dizisine çevirir.
     * BOS ve EOS token'ları eklenir.
     *
     * @param input DSL sorgusu
     * @return [BOS] + token ID'leri + [EOS]
     */
    fun encode(input: String): LongArray {
        // Unknown tokens map to the [UNK] ID; for example "-1" encodes to [2, 45, 3].
        return (listOf(DslVocabulary.BOS) + tokenize(input) + listOf(DslVocabulary.EOS))
            .map { token -> (DslVocabulary.tokenToId[token] ?: DslVocabulary.tokenToId[DslVocabulary.UNK]!!).toLong() }
            .toLongArray()
    }

    /**
     * Çıktı ID dizisini okunabilir metin hale çevirir.
     *
     * @param ids model çıktısındaki token ID'leri
     * @return decode edilmiş metin
     */
    fun decode(ids: LongArray): String {
        // IDs outside the vocabulary decode as "[UNK]", which is not stripped. Tokens join with no
        // separator except ", " after commas, so [2, 76, 4, 80, 3] gives "Mon, Fri".
        return ids
            .map { id -> DslVocabulary.idToToken.getOrNull(id.toInt()) ?: DslVocabulary.UNK }
            .filter { it !in DslVocabulary.STRIP_ON_DECODE }
            .joinToString("") { if (it == ",") ", " else it }  // virgül sonrası boşluk
            .trim()
    }
}
