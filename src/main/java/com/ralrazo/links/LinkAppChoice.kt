package com.ralrazo.links

import com.ralrazo.models.LinkKind

// Which handler opens a link: a known meeting app for its kind if one can handle it, else the default handler,
// skipping browsers and this app.
object LinkAppChoice {
    val MeetingApps = mapOf(
        LinkKind.TEAMS to listOf("com.microsoft.teams"),
        LinkKind.ZOOM to listOf("us.zoom.videomeetings"),
        LinkKind.MEET to listOf("com.google.android.apps.tachyon", "com.google.android.apps.meetings"),
    )

    fun pick(
        kind: LinkKind,
        defaultHandler: String?,
        handlers: List<String>,
        browsers: Set<String>,
        self: String,
    ): String? {
        // Browsers and this app are never chosen, even as default handler.
        val apps = handlers.filter { it !in browsers && it != self }
        // Meeting apps win in list order; kinds without entries fall to default.
        return MeetingApps[kind].orEmpty().firstOrNull { it in apps }
            ?: defaultHandler?.takeIf { it in apps }
    }
}
