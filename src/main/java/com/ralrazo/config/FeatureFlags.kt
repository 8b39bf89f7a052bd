package com.ralrazo.config

/**
 * Compile-time feature switches, grouped by the capability they control.
 */
object FeatureFlags {

    /**
     * Each const is inlined where it is read, so a changed switch takes effect only once its
     * callers are recompiled.
     */
    const val developerMode = false

    object Sharing {
        /** Retry a pairing code as often as the user likes. */
        const val unlimitedPairingAttempts = false

        /** Share a rule without a calendar sign-up. */
        const val sharingWithoutSignup = true

        /** Invite codes never expire. */
        const val neverExpireInviteCode = false
    }

    object CalendarSync {
        const val connectGoogle = true
        const val connectMicrosoft = true
        const val connectCaldav = true
        const val sampleSignIn = false
    }

    object Sync {
        /** Sync over the local network. */
        const val lanTransport = false
    }

    /**
     * Both spelling switches are on together: rule output uses the modern spelling while partners
     * still get the older one.
     */
    object RuleSpelling {
        /** Use the modern spelling for natural-language rule output. */
        const val moderniseNlOutput = true

        /** Keep the older rule spelling for partners. */
        const val legacySpellingForPartners = true
    }

    object Diagnostics {
        /** Keep logs in the local database. */
        const val persistLogsToDatabase = true

        /** Trace rule engine evaluation. */
        const val ruleEngineTrace = false
    }

    object Previews {
        const val hourlyRules = false
        const val describeIt = true
    }

    object Distribution {
        /** Let the app update itself. */
        const val selfUpdate = true
    }
}
