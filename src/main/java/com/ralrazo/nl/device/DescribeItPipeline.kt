package com.ralrazo.nl.device

import com.ralrazo.dates.DateOrder
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import kotlin.math.roundToInt
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The when is exhaustive, so a new DateOrder value needs a branch here. UNKNOWN falls back to
 * "UK".
 */
fun describeItLocale(order: DateOrder): String = when (order) {
    DateOrder.MDY, DateOrder.YMD -> "US"
    DateOrder.DMY, DateOrder.UNKNOWN -> "UK"
}

/**
 * Describe It, end to end on device.
 *
 * It prepares the input, pulls out the scheduling part with the
 * splitter, cleans the slots, drafts a title, reads each phrase,
 * builds the item, and, when the bare hour could mean more than one
 * thing, settles it with the hour reader (or asks, never inventing a
 * time). The hour reader is a second small model: one bundle carries
 * all of them.
 */
class DescribeItPipeline(private val models: DescribeItModels, private val readHours: Boolean = true) {

    internal fun run(
        text: String, today: LocalDate, userZone: String, locale: String = "UK", now: LocalTime? = null,
    ): DescribeItResult {
        step("1. Input", null, "\"$text\" (today $today, zone $userZone, locale $locale)")

        // Any uttered time zone is read out and lifted off, and the
        // hour reads against its zone.
        val (modelText, liftedZone) = TimeZones.liftZones(text)
        if (liftedZone != null) step("1b. Time zone lifted", null, "$liftedZone, leaving \"$modelText\"")

        // Links, phones and addresses are lifted off before the models
        // see the text; the address detector spots addresses.
        val addresses = AddressSpans { t -> AddressDecode.spans(t, models::addressWindowProbs) }
        val (lifted, found) = ContactTokens.lift(modelText, addresses)
        step("2. Links, phones and addresses lifted", "address_detector", "\"$lifted\"")
        val seen = ItemInput.prepareLifted(lifted, locale)
        step("2b. Prepared", null, "\"$seen\"")
        // The kind is read from the raw text, before any zone, link, phone or address is lifted,
        // while every model below sees the prepared text.
        val kind = classify(text)
        // The splitter and the second title maker both get this string, the item prefix, the
        // prepared text and the kind tag, so a change here reaches both.
        val modelInput = "$ITEM_PREFIX$seen <$kind>"
        // Only the first beam is kept.
        val out0 = models.decode(models.split(modelInput).beams[0].tokens.asList())
        step("4. Event Splitter", "full_item_splitter", "\"$out0\"")

        // Order matters: numbers are snapped back to the prepared text, stray slots are dropped,
        // and slang becomes plain before the lifted contacts are put back, so those steps never
        // touch the contacts.
        val out1 = ContactTokens.addContacts(
            Slang.plainSlots(SlotText.dropStraySlots(SlotText.snapNumbers(seen, out0))), found,
        )
        // The notes part is always the whole original text.
        val out2 = (parts(out1).filter { !it.startsWith("notes:") } + ("notes: " + PortRegex.strip(text)))
            .joinToString(" || ")
        step("5. Slots cleaned", null, "\"$out2\"")

        val maker2Pieces = models.titleMaker2(modelInput)
        val out =
            if (maker2Pieces != null) {
                // The second title maker wins whenever it gives pieces; the first one is only the
                // fallback when it gives none.
                withTitle2(out2, maker2Pieces, text).also {
                    step("6. Title", TITLE_MAKER_2, titleOf(it)?.let { t -> "\"$t\"" } ?: "none")
                }
            } else {
                val madeUp = makeTitle(SlotText.stripGreeting(seen), SlotText.parse(out2))
                withTitle(out2, madeUp, text).also {
                    step("6. Title", TITLE_MAKER, titleOf(it)?.let { t -> "\"$t\"" } ?: "none")
                }
            }

        val reader = SlotReaderDecoder(models::slotReaderEncode, models::slotReaderStep)
        // The reader's date confidence gates the pointer fill.
        // Below 0.97 the phrase is left unread.
        val readDate: (String) -> String = { phrase ->
            val (expression, conf) = reader.read(phrase)
            val within = conf >= SlotReaderDecoder.GATE
            step("8a. Date read", SLOT_READER, "\"$phrase\" -> \"$expression\" at ${percent(conf)}" + if (within) "" else ", under the ${percent(SlotReaderDecoder.GATE)} gate so left unread")
            if (within) SlotPointers.fill(phrase, expression) else ""
        }
        val assemble = { cleaned: String ->
            val r = ItemAssembler.assemble(cleaned, kind, today, models::translate, readDate, userZone, seen, liftedZone, now)
            step("8. Assembled", null, "kind ${r.item["kind"]}, flags ${r.flags}, unread ${r.unread}")
            r
        }

        // A bare hour is settled by the hour reader, or put to the user
        // when the reader cannot tell.
        val hour: BareHour?
        val likelihoods: FloatArray?
        if (readHours) {
            // The bare hour is found in the titled output, checked against the prepared text.
            hour = HourOfDay.find(out, seen)
            likelihoods = hour?.let { models.hourLikelihoods(HourOfDay.readerInput(seen, it)) }
        } else {
            hour = null
            likelihoods = null
        }
        return when {
            hour != null && likelihoods != null -> {
                val choice = HourOfDay.decide(likelihoods, hour.hour)
                step("7. Hour", HOUR_READER, "\"${hour.phrase}\" -> $choice")
                // A LATE choice writes the late suffix; any other settled choice writes the early
                // one.
                if (choice == HourChoice.ASK) asked(out, hour, assemble) else result(assemble(HourOfDay.withSuffix(out, hour, choice == HourChoice.LATE)))
            }
            hour != null -> {
                step("7. Hour", null, "\"${hour.phrase}\" left as written: no hour reader in this bundle")
                result(assemble(out))
            }
            else -> result(assemble(out))
        }
    }

    /** Put each reading of a bare hour to the user. */
    private fun asked(
        out: String, hour: BareHour,
        assemble: (String) -> AssembleResult,
    ): DescribeItResult {
        // Both readings are assembled, early first, so the first option is always the early one.
        val readings = listOf(false, true).map { late ->
            late to assemble(HourOfDay.withSuffix(out, hour, late))
        }
        val options = readings.map { (late, made) ->
            HourOption(HourOfDay.label(hour, late), HourOfDay.stored(hour, late), made.item)
        }
        // The early reading stands as the item until the user answers the question.
        val first = readings.first().second
        return DescribeItResult(
            first.item, first.unread, first.flags + "hour_asked",
            HourQuestion(hour.phrase, options),
        )
    }

    private fun result(made: AssembleResult) =
        DescribeItResult(made.item, made.unread, made.flags)

    private fun classify(text: String): String {
        val logits = models.kindLogits(KindFeatures.ids(text))
        // The top three are only for the log; the pick below keeps the lowest index on a tie.
        val top = logits.indices.sortedByDescending { logits[it] }.take(3)
        var pos = 0
        for (i in logits.indices) {
            if (logits[i] > logits[pos]) pos = i
        }
        step("3. Kind", KIND_CLASSIFIER, "${KINDS[pos]} (logits ${top.joinToString(", ") { "${KINDS[it]} ${two(logits[it])}" }})")
        return KINDS[pos]
    }

    private fun step(name: String, model: String?, what: String) {
        Logger.debug(LogTags.NL_PIPELINE, "Describe It $name${model?.let { " ($it)" } ?: ""}: $what")
    }

    /**
     * Only the first title part is read.
     */
    private fun titleOf(out: String): String? = parts(out).firstOrNull { it.startsWith("title:") }
        ?.removePrefix("title:")?.trim()

    private fun percent(p: Float): String = "${(p * 100).roundToInt()}%"
    /**
     * Two decimals for the log, for example 1.2345 gives 123, then 1.23.
     */
    private fun two(x: Float): String = ((x * 100).roundToInt() / 100.0).toString()

    /** The title maker's title for the prepared input, or null when it
     *  has no tokens to work from. */
    private fun makeTitle(forMaker: String, slots: Map<String, List<String>>): String? {
        // With no tokens the result is null, and the title part is then dropped.
        if (TitleMakerData.tok(forMaker).isEmpty()) return null
        return TitleMaker.make(forMaker, slots, models::titleMakerEncode, models::titleMakerStep).maker
    }

    /** Rebuild the "title: ..." part with the title maker's result (finished by
     *  the shared spelling rule), or drop it when there is no title. */
    private fun withTitle(out: String, made: String?, text: String): String {
        val others = parts(out).filter { !it.startsWith("title:") }
        if (made == null) return others.joinToString(" || ")
        // The new title always goes first, ahead of the other parts.
        return (listOf("title: " + TitleSpelling.finish(made, text, MadeUpWords(models.englishWords)))
                + others).joinToString(" || ")
    }

    /** Rebuild the "title: ..." part with the second title maker's pieces,
     *  decoded by the bundle's vocab and finished by its spelling rule;
     *  the title is dropped when that gives none. */
    private fun withTitle2(out: String, pieces: List<Int>, text: String): String {
        val others = parts(out).filter { !it.startsWith("title:") }
        val made = TitleMaker2Spelling.finish(models.decode(pieces), text, MadeUpWords(models.englishWords))
            ?: return others.joinToString(" || ")
        return (listOf("title: $made") + others).joinToString(" || ")
    }

    companion object {
        // Index order is the kind classifier's labels.
        val KINDS = listOf("event", "reminder", "deadline", "period", "alarm", "edit", "rota")
        const val ITEM_PREFIX = "split item: "
        private const val ADDRESS_DETECTOR = "address_detector"
        private const val KIND_CLASSIFIER = "kind_classifier"
        private const val EVENT_SPLITTER = "full_item_splitter"
        private const val TITLE_MAKER_2 = "title_maker_2"
        private const val TITLE_MAKER = "title_maker"
        private const val SLOT_READER = "slot_reader"
        private const val HOUR_READER = "hour_reader"

        /**
         * Splitting then stripping drops empty parts, so "a || || b" gives two parts.
         */
        private fun parts(output: String): List<String> =
            output.split("||").map { PortRegex.strip(it) }.filter { it.isNotEmpty() }
    }
}
