/*
 * Gets the email for an access token from the engine's Google client.
 */
package com.ralrazo

import com.ralrazo.calendarsync.AccountSyncEngine

internal suspend fun fetchSignedInEmail(engine: AccountSyncEngine, accessToken: String): String? {
    return engine.googleClient.signedInEmail(accessToken)
}
