package com.ralrazo.calendarsync.caldav

import io.ktor.http.Url

/** Resolves [href] against [baseUrl] — hrefs may be absolute or server-root-relative. */
fun resolve(baseUrl: String, href: String): String {
    val trimmed = href.trim()
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    val base = Url(baseUrl)
    val port = if (base.port == base.protocol.defaultPort) "" else ":${base.port}"
    // A bare href is treated as server-root-relative, and the base path is discarded.
    val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
    return "${base.protocol.name}://${base.host}$port$path"
}

/** Keeps the first six hex digits of a colour, dropping any alpha channel; null if too short. */
fun String.toRgbHex(): String? {
    val hex = trim().removePrefix("#")
    if (hex.length < 6) return null
    return "#${hex.take(6).uppercase()}"
}
