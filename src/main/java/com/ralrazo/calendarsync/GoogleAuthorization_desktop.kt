package com.ralrazo.calendarsync

/** Desktop has no platform authorizer, so this answers null. */
internal fun platformGoogleAuthorizer(): GoogleAuthorizer? = null
