@file:JvmName("OAuthConfigKt")

package com.ralrazo.calendarsync

/**
 * Id "123-abc.apps.googleusercontent.com" gives
 * "com.googleusercontent.apps.123-abc:/oauth2redirect"; ids without the suffix are used whole.
 */
private const val GOOGLE_CLIENT_SUFFIX = ".apps.googleusercontent.com"

/** The custom-scheme redirect derived from a Google client id. */
fun googleRedirectUri(clientId: String): String =
    "com.googleusercontent.apps.${clientId.removeSuffix(GOOGLE_CLIENT_SUFFIX)}:/oauth2redirect"
