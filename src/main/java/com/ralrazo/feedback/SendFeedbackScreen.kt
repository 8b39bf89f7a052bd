package com.ralrazo.feedback

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ralrazo.CalendarState
import com.ralrazo.PlatformBackHandler
import com.ralrazo.Tab
import com.ralrazo.email.EmailResult
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.screens.calendar_view.resolveEventColor
import com.ralrazo.update.rememberAppUpdater

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Send Feedback screen: builds the report through [FeedbackHost] and hands the
 * finished draft to the host to send or share.
 *
 * @param state the calendar whose events can be picked and whose texts are scrubbed
 */
@Composable
fun SendFeedbackScreen(state: CalendarState) {
    // Without a host, nothing is shown.
    val host = Feedback.host ?: return
    val updater = rememberAppUpdater()
    val form = remember { FeedbackForm() }

    /** Events to pick from and texts to scrub out of reports. */
    val calendar = rememberCalendarTexts(state)
    val report = rememberReport(host, form, calendar.known, updater.modelBundleVersion)

    SendFeedbackPages(
        form = form,
        report = report.built,
        choices = calendar.choices,
        onLeave = remember(state) { { state.currentTab = Tab.More } },
        onSend = remember(updater, report, host) {
            {
                val draft = FeedbackEmail.draft(
                    form = form,
                    build = BuildLine(updater.current, updater.platformName),
                    report = report.built,
                )
                // A compose that finds no email app only sets the flag and does not share. The
                // next press shares, and every send after that keeps sharing.
                if (form.noEmailApp) host.share(draft)
                else form.noEmailApp = host.compose(draft) == EmailResult.NO_EMAIL_APP
            }
        },
        preparing = report.preparing,
    )
}

/**
 * The feedback pages as plain UI: the form, *What is sent* and the hidden-words
 * page, with the how-long and event pickers opened from the form.
 *
 * Everything is passed in, so the pages can be shown without a host.
 */
@Composable
fun SendFeedbackPages(
    form: FeedbackForm,
    report: BuiltReport?,
    choices: List<EventChoice>,
    onLeave: () -> Unit,
    onSend: () -> Unit,
    preparing: Boolean = false,
    /** "Now" for labelling the chosen window; defaults to the time of first composition. */
    now: Instant? = remember { Clock.System.now() },
    zone: TimeZone? = TimeZone.currentSystemDefault(),
) {
    var step by remember { mutableStateOf(FeedbackStep.FORM) }
    var choosingHowLong by remember { mutableStateOf(false) }
    var choosingEvent by remember { mutableStateOf(false) }

    /* Back steps to the previous page while off the form. */
    PlatformBackHandler(enabled = step != FeedbackStep.FORM) {
        // The handler is off on the form, so Back there falls through to the platform.
        step = before(step)
    }

    when (step) {
        FeedbackStep.FORM -> FeedbackFormPage(
            form = form,
            report = report,
            eventColour = choices.firstOrNull { it.event.id == form.event?.id }?.colour,
            actions = FeedbackFormActions(
                onBack = onLeave,
                onChooseHowLong = { choosingHowLong = true },
                onChooseEvent = { choosingEvent = true },
                onWhatIsSent = { step = FeedbackStep.WHAT_IS_SENT },
                onSend = onSend,
            ),
            preparing = preparing,
        )
        FeedbackStep.WHAT_IS_SENT -> WhatIsSentPage(
            report = report,
            onBack = { step = FeedbackStep.FORM },
            onHowWordsAreHidden = { step = FeedbackStep.HIDDEN_WORDS },
        )
        FeedbackStep.HIDDEN_WORDS -> HiddenWordsPage(onBack = { step = FeedbackStep.WHAT_IS_SENT })
    }

    if (choosingHowLong) {
        HowLongDialog(
            initial = form.howLong,
            now = now ?: Clock.System.now(),
            zone = zone ?: TimeZone.currentSystemDefault(),
            onDismiss = { choosingHowLong = false },
            onConfirm = {
                form.howLong = it.takeIf(HowLong::isSet)
                choosingHowLong = false
            },
        )
    }
    if (choosingEvent) {
        FeedbackEventPicker(
            choices = choices,
            onDismiss = { choosingEvent = false },
            onChoose = { form.event = it.event; choosingEvent = false },
        )
    }
}

/** Back steps out one page. */
private fun before(step: FeedbackStep): FeedbackStep = when (step) {
    FeedbackStep.HIDDEN_WORDS -> FeedbackStep.WHAT_IS_SENT
    FeedbackStep.WHAT_IS_SENT, FeedbackStep.FORM -> FeedbackStep.FORM
}

@Composable
private fun rememberCalendarTexts(state: CalendarState): CalendarTexts {
    val theme = if (isSystemInDarkTheme()) Theme.DARK else Theme.LIGHT
    val partners = remember(state) {
        state.partners.associate { it.owner.memberId to it.owner.displayName }
    }
    /**
     * Restarts when the theme changes because choice colours depend on it. Until the first read
     * completes, both lists are empty.
     */
    return produceState(CalendarTexts(), state, theme) {
        value = withContext(Dispatchers.Default) {
            val events = state.repository.getAllRawEvents()
            CalendarTexts(
                choices = events.map { it.asChoice(partners[it.ownerId], theme) },
                known = KnownTexts.from(
                    events = events,
                    tags = state.repository.tags,
                    partnerNames = partners.values.toList(),
                ),
            )
        }
    }.value
}

/** Presents an event as a pickable choice, coloured as in the calendar. */
internal fun EventSeries.asChoice(ownerName: String?, theme: Theme) = EventChoice(
    event = FeedbackEvent(
        id = id,
        title = title,
        ownerLine = ownerName?.let { "$it's event" },
        strings = KnownTexts.of(this, ownerName),
    ),
    colour = resolveEventColor(this, theme),
)

/**
 * Builds the report off the main thread whenever what it is built from
 * changes; a failed build leaves no report.
 */
@Composable
private fun rememberReport(
    host: FeedbackHost,
    form: FeedbackForm,
    known: List<KnownText>,
    models: String?,
): ReportState {
    var report by remember { mutableStateOf<BuiltReport?>(null) }
    // Starts true so the form shows as preparing before the first build has run.
    var building by remember { mutableStateOf(true) }
    LaunchedEffect(form.sendsReport, form.howLong, form.event, known) {
        // Turning reports off leaves the last report and the building flag untouched. The returned
        // ReportState hides both while sendsReport is false, so turning reports back on relaunches
        // the effect and rebuilds.
        if (!form.sendsReport) return@LaunchedEffect
        building = true
        // One instant serves both the label and the start millis, so the two describe the same
        // window.
        val now = Clock.System.now()
        val request = ReportRequest(
            id = report?.id,
            happening = form.howLong?.let { happening(it, now) },
            logsSinceEpochMillis = HowLong.logsSince(form.howLong, now).toEpochMilliseconds(),
            event = form.event,
            known = known,
            modelBundleVersion = models,
        )
        /* A failed build leaves no report. */
        report = try {
            withContext(Dispatchers.Default) { host.build(request) }
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives as a CancellationException when a key changes or the
            // screen leaves. Rethrowing it keeps the catch below from turning cancellation into a
            // failed, empty report.
            throw e
        } catch (_: Exception) {
            null
        }
        // Reached only when the build finishes. A cancelled run skips it, and its replacement sets
        // the flag true again.
        building = false
    }
    /* Nothing is offered while the form does not send a report. */
    return ReportState(
        built = report.takeIf { form.sendsReport },
        preparing = building && form.sendsReport,
    )
}

private fun happening(howLong: HowLong, now: Instant): String =
    "For ${howLong.label()}, since ${FeedbackDates.short(howLong.since(now).toLocalDateTime(TimeZone.currentSystemDefault()))}"
