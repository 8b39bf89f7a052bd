package com.ralrazo.models

import java.net.URI

/** What a link opens. The meeting kinds join a call. */
enum class LinkKind {
    ZOOM,
    TEAMS,
    MEET,
    GITHUB,
    OTHER;

    val isMeeting: Boolean get() = this == ZOOM || this == TEAMS || this == MEET

    /** The meeting service's name, or null for a kind that is not a meeting. */
    val meetingName: String?
        get() = when (this) {
            ZOOM -> "Zoom"
            TEAMS -> "Teams"
            MEET -> "Google Meet"
            GITHUB, OTHER -> null
        }
}

/** Where a link came from: added by the user, or found in the item's description or location. */
enum class LinkSource(
    /** Where the link came from, as a row says it. */
    val label: String,
) {
    USER("Added by you"),
    DESCRIPTION("From the description"),
    LOCATION("From the location"),
}

/**
 * A link on an item. A link found in imported text keeps where it was found ([source], [origin])
 * and stays [dismissed] once the user removes it, so a later import does not bring it back.
 */
data class EventLink(
    val id: String,
    val url: String,
    val kind: LinkKind = LinkKind.OTHER,
    val title: String = "",
    val source: LinkSource = LinkSource.USER,
    val origin: String? = null,
    val dismissed: Boolean = false,
)

/** The links the user sees: those not dismissed. */
val List<EventLink>.visible: List<EventLink> get() = filterNot { it.dismissed }

/** Finds, tidies and classifies web links. */
object LinkFinder {
    /** A link found in some text, and where it was found. */
    data class Found(val url: String, val kind: LinkKind, val source: LinkSource)

    private val URL = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"'()\[\]]+""")

    /** The url with a scheme (https when none) and no trailing punctuation. */
    fun normalise(url: String): String {
        val trimmed = url.trim().trimEnd('.', ',', ';', ':', '!', '?')
        return if (Regex("(?i)^[a-z][a-z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "https://$trimmed"
    }

    /** The url's host in lower case, or null when it has none. */
    fun hostOf(url: String): String? =
        runCatching { URI(normalise(url)).host }.getOrNull()?.lowercase()?.takeIf { it.isNotEmpty() }

    /** The kind of link by its host. */
    fun classify(url: String): LinkKind {
        val host = hostOf(url) ?: return LinkKind.OTHER
        fun on(domain: String) = host == domain || host.endsWith(".$domain")
        return when {
            on("zoom.us") -> LinkKind.ZOOM
            on("teams.microsoft.com") || on("teams.live.com") -> LinkKind.TEAMS
            on("meet.google.com") -> LinkKind.MEET
            on("github.com") -> LinkKind.GITHUB
            else -> LinkKind.OTHER
        }
    }

    /**
     * The links in an item's [description], [location], own [url] and [conferenceUrls], each url
     * once, the first place it is found winning.
     */
    fun find(
        description: String?,
        location: String?,
        url: String? = null,
        conferenceUrls: List<String> = emptyList(),
    ): List<Found> {
        fun inText(text: String?, source: LinkSource) =
            URL.findAll(text.orEmpty()).map { normalise(it.value) }.map { Found(it, classify(it), source) }.toList()
        val given = (listOfNotNull(url) + conferenceUrls).filter { it.isNotBlank() }.map { normalise(it) }
        return (given.map { Found(it, classify(it), LinkSource.DESCRIPTION) } +
            inText(description, LinkSource.DESCRIPTION) +
            inText(location, LinkSource.LOCATION)).distinctBy { it.url }
    }
}

/** Changes to an item's link list. */
object EventLinks {
    /**
     * A user link for [url] titled [title], or null while the url is blank. Without a title a
     * meeting is named for its service and any other link for its site.
     */
    fun typed(url: String, title: String, id: String): EventLink? {
        if (url.isBlank()) return null
        val address = LinkFinder.normalise(url)
        val kind = LinkFinder.classify(address)
        return EventLink(id = id, url = address, kind = kind, title = title.trim().ifEmpty { kind.meetingName ?: LinkFinder.hostOf(address).orEmpty() })
    }

    /** The links without [id]; a link found in imported text is kept as dismissed instead. */
    fun remove(links: List<EventLink>, id: String): List<EventLink> = links.mapNotNull {
        when {
            it.id != id -> it
            it.source == LinkSource.USER -> null
            else -> it.copy(dismissed = true)
        }
    }

    /**
     * [current] with the [found] links it lacks added, marked as from [origin]; a url already
     * there (dismissed or not) is not added again. Returns [current] itself when nothing is new.
     */
    fun mergeFound(current: List<EventLink>, found: List<LinkFinder.Found>, origin: String, newId: () -> String): List<EventLink> {
        val known = current.mapTo(mutableSetOf()) { LinkFinder.normalise(it.url) }
        val added = found.filter { known.add(it.url) }
            .map { EventLink(id = newId(), url = it.url, kind = it.kind, source = it.source, origin = origin) }
        return if (added.isEmpty()) current else current + added
    }
}
