package com.ralrazo.seq2seq.tokenizer

/**
 * Doğal dil tükleyici — kullanıcı girdisini token ID dizisine dönüştürür.
 *
 * - Tüm metni küçük harfe çevir (büyük/küçük harf duyarsız)
 * - Bileşik ifadeleri listedeki sırayla eşleştir
 * - Ordinal sayıları tek token olarak al: 1st, 2nd, 3rd, 21st, 30th
 * - Bilinmeyen kelimeler [UNK] olur
 * - Noktalama kaldırılır, virgül korunur
 */
class NlTokenizer {

    /**
     * Evaluated at construction, so a vocabulary without "[UNK]" makes the constructor throw.
     */
    val unkId: Int = NlVocabulary.tokenToId["[UNK]"]!!

    /**
     * Girdi metnini token listesine dönüştürür.
     *
     * Girdi metnini önce lowercase'e çevirir, bileşik ifadeleri
     * eşleştirir, sonra tekil kelime bazında öğelere ayırır.
     *
     * @param input ham kullanıcı girdisi
     * @return token listesi (küçük harf, büyük/küçük harf duyarsız)
     */
    fun tokenize(input: String): List<String> {
        val tokens = mutableListOf<String>()
        // Runs of whitespace, including tabs and newlines, collapse to one space; lowercase() does
        // not depend on the device locale.
        val s = input.lowercase().trim().replace(Regex("\\s+"), " ")

        var i = 0
        while (i < s.length) {
            when {
                s[i] == ' ' -> { i++; continue }
                s[i] == ',' -> { tokens.add(","); i++; continue }
                // All punctuation except commas is dropped, so "-1" reads as "1" and "don't" as
                // "don" and "t".
                !s[i].isLetterOrDigit() -> { i++; continue }
            }

            // Sayı veya ordinal
            if (s[i].isDigit()) {
                val (numToken, nTok) = readNumber(s, i)
                tokens.add(numToken)
                i = nTok
                continue
            }

            val compound = matchCompound(s, i)
            if (compound != null) {
                tokens.add(compound)
                i += compound.length
                continue
            }

            // Tekil kelime
            val (word, nTok) = readWord(s, i)
            tokens.add(word)
            i = nTok
        }
        return tokens
    }

    /**
     * Harf dizisini okur.
     */
    private fun readWord(text: String, start: Int): Pair<String, Int> {
        var i = start
        // Reads letters only, so "abc1" splits into "abc" and "1".
        while (i < text.length && text[i].isLetter()) i++
        return text.substring(start, i) to i
    }

    /**
     * Sayı / ordinal token'ı okur.
     */
    private fun readNumber(text: String, start: Int): Pair<String, Int> {
        var i = start
        while (i < text.length && text[i].isDigit()) i++
        val num = text.substring(start, i)

        // Ordinal suffix: 1st, 2nd, 3rd, 21st, 30th
        val suffix = listOf("st", "nd", "rd", "th").firstOrNull { s ->
            text.startsWith(s, i) && text.getOrNull(i + s.length)?.isLetter() != true
        }
        // Any of the four suffixes is kept with any number, so "1th" stays one token; a suffix
        // followed by a letter is left off, so "1sta" gives "1" and "sta".
        return if (suffix != null) {
            (num + suffix) to (i + suffix.length)
        } else {
            num to i
        }
    }

    /**
     * Bileşik ifade arar.
     * Listede ilk eşleşen ifadeyi döndürür, yoksa null.
     */
    private fun matchCompound(text: String, start: Int): String? {
        // The first match in list order wins, not the longest, so a longer expression must come
        // before any expression that is its prefix. Only lowercase entries can match the
        // lowercased text.
        for (expr in NlVocabulary.COMPOUND_EXPRESSIONS) {
            if (text.startsWith(expr, start) &&
                text.getOrNull(start + expr.length)?.isLetterOrDigit() != true
            ) {
                return expr
            }
        }
        return null
    }

    /**
     * Girdi metnini modele gönderilecek ID dizisine dönüştürür.
     * Başına [BOS], sonuna [EOS] eklenir.
     */
    fun encode(input: String): LongArray {
        val tokens = listOf("[BOS]") + tokenize(input) + listOf("[EOS]")
        return tokens.map { token ->
            (NlVocabulary.tokenToId[token] ?: NlVocabulary.tokenToId["[UNK]"]!!).toLong()
        }.toLongArray()
    }

    /**
     * Metinde sözlükte olmayan token'ların oranını hesaplar.
     * Girdinin kalitesini ölçmek için kullanılabilir.
     */
    fun unkRate(input: String): Float {
        val toks = tokenize(input)
        if (toks.isEmpty()) return 0f
        // Counts tokens outside the vocabulary; one unknown among four tokens gives 0.25.
        val unkCount = toks.count { it !in NlVocabulary.tokenToId }
        return unkCount.toFloat() / toks.size
    }
}
