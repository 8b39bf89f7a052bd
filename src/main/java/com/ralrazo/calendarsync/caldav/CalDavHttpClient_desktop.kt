package com.ralrazo.calendarsync.caldav

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/**
 * The desktop client uses the OkHttp engine.
 */
fun calDavHttpClient(): HttpClient = HttpClient(OkHttp) {
    // Without this, a redirect from `.well-known` would not reach the real CalDAV path.
    followCalDavRedirects()
}
