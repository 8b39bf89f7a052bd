/*
 * Turns Zoom and Teams web meeting links into app-scheme urls, returning null for other kinds or
 * unrecognised paths.
 */
package com.ralrazo.links

import com.ralrazo.models.LinkFinder
import com.ralrazo.models.LinkKind

object MeetingAppLinks {
    fun appUrlFor(url: String, kind: LinkKind): String? = when (kind) {
        LinkKind.ZOOM -> zoom(url)
        LinkKind.TEAMS -> teams(url)
        else -> null
    }

    private fun zoom(url: String): String? {
        val host = LinkFinder.hostOf(url) ?: return null
        val path = url.substringAfter(host).substringBefore('?').substringBefore('#')
        val meeting = ZOOM_MEETING.find(path) ?: return null
        val password = queryParameter(url, "pwd")
        // Appends &pwd only when a non-empty pwd parameter exists.
        return "zoommtg://$host/join?action=join&confno=${meeting.groupValues[1]}" +
            password?.let { "&pwd=$it" }.orEmpty()
    }

    private fun teams(url: String): String? {
        val host = LinkFinder.hostOf(url) ?: return null
        if (host != "teams.microsoft.com") return null
        val rest = url.substringAfter(host)
        // Only meetup-join paths map, and the rest is kept verbatim after msteams:.
        if (!rest.startsWith("/l/meetup-join/")) return null
        return "msteams:$rest"
    }

    private fun queryParameter(url: String, name: String): String? {
        return url.substringAfter('?', "")
            .substringBefore('#')
            .split('&')
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')
            ?.takeIf(String::isNotEmpty)
    }

    /**
     * Matches /j/ or /w/ and a 9 to 12 digit meeting number, with an optional trailing slash.
     */
    private val ZOOM_MEETING = Regex("""^/[jw]/(\d{9,12})/?$""")
}
