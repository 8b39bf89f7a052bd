package com.ralrazo.nl.device

/** On-device model hooks used by the describe-it pipeline. */
interface DescribeItModels {

    fun split(modelInput: String): SplitterGeneration

    /** Token ids rendered back to text. */
    fun decode(ids: List<Int>): String

    /**
     * Takes ids as a LongArray, unlike decode, which takes a List<Int>.
     */
    fun kindLogits(ids: LongArray): FloatArray

    fun addressWindowProbs(window: ByteArray): FloatArray

    /** Encodes [chars]; the returned state is handed to [slotReaderStep]. */
    fun slotReaderEncode(chars: LongArray): Any?

    /** One decoding step: logits and the next state. */
    fun slotReaderStep(prev: Int, state: Any?): Pair<FloatArray, Any?>

    /** Default null: no second candidate. */
    fun titleMaker2(modelInput: String): List<Int>? = null

    /** Encodes the inputs; the returned state is handed to [titleMakerStep]. */
    fun titleMakerEncode(ids: LongArray, tags: LongArray, flags: LongArray): Any?

    /** One decoding step: logits and the next state. */
    fun titleMakerStep(wordId: Long, state: Any?): Pair<FloatArray, Any?>

    val englishWords: Set<String>

    fun translate(phrase: String): String

    /** Default null: no hour likelihoods available. */
    fun hourLikelihoods(readerInput: String): FloatArray? = null
}
