package com.ralrazo.calendarsync.caldav

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRedirect

/**
 * Follow redirects for every request method, not only GET and HEAD.
 *
 * CalDAV requests are PROPFIND or REPORT, and discovery commonly goes through redirects, for
 * example from `/.well-known/caldav` to the real path.
 */
fun HttpClientConfig<*>.followCalDavRedirects() {
    // Ktor follows redirects only for GET and HEAD by default. This lifts that limit for PROPFIND
    // and REPORT.
    install(HttpRedirect) {
        checkHttpMethod = false
    }
}
