@file:JvmName("DateQuestionKt")

package com.ralrazo.ui.new_event

import com.ralrazo.alarm.template.LocalizedDateFormatter
import com.ralrazo.ui.sheets.repeat.monthAbbr3

/** Full weekday followed by the long date. */
fun DateChoice.longDate(): String =
    "${LocalizedDateFormatter.formatWeekdayFull(date)} ${LocalizedDateFormatter.formatLongDate(date)}"

/** Short form for a chip: abbreviated weekday, day of month and three-letter month. */
fun DateChoice.shortDate(): String =
    "${LocalizedDateFormatter.formatWeekdayShort(date)} ${date.dayOfMonth} " +
        monthAbbr3(date.monthNumber)

/**
 * One option per date, with a note explaining why the spoken day is ambiguous.
 */
fun DateQuestion.toChoiceQuestion(): ChoiceQuestion = ChoiceQuestion(
    said = said,
    options = choices.map { choice ->
        ChoiceOption(
            label = label(choice.reading),
            detail = choice.longDate(),
            useLabel = "Use ${choice.shortDate()}",
        )
    },
    note = ChoiceNote(
        line = "“${said.replaceFirstChar { it.uppercase() }}” can mean either.",
        why = "There’s no fixed boundary for “next” with a day of the week, so the date is worth " +
            "checking. David Crystal: “‘I shall see you next Wednesday’ is ambiguous, and the " +
            "exact date of the appointment had better be checked.”",
        citation = "Crystal, D. (2002) ‘Talking about Time’, in Ridderbos, K. (ed.) Time. " +
            "Cambridge University Press, p. 120.",
        link = "https://doi.org/10.1017/CBO9780511541421.007",
    ),
)
