package com.ralrazo.sharing

import com.ralrazo.data.EventRepository
import io.ktor.client.HttpClient

/**
 * The surface the sharing engine needs from the host platform: storage, notes, notices, push
 * tokens, departures, the local network, an HTTP client for the relay, and the side effects after
 * the calendar changed.
 */
interface SharingPlatform {
    /**
     * Only lan may be absent; every other part must be provided on each platform.
     */
    val storage: SharingStorage
    val notes: SharingNotes
    val notices: SharingNotices
    val pushTokens: SharingPushTokens
    val departures: SharingDepartures
    /** Null where the platform offers no local network sharing. */
    val lan: SharingLan?
    fun relayHttpClient(): HttpClient

    /**
     * This and rearmReminders are the side effects run after the calendar changed.
     */
    fun schedulePromptSync()
    fun rearmReminders(repository: EventRepository)

    /** Reports the events whose alarms arrived late. Does nothing by default. */
    fun reportAlarmsThatArrivedLate(repository: EventRepository, eventIds: Collection<String>) {}
}
