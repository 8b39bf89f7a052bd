package com.ralrazo.calendarsync

/**
 * Small persistence seam for the in-flight sign-in.
 */
interface PendingSignInStore {
    /**
     * Both directions are nullable: null means no sign-in is pending.
     */
    fun load(): PendingSignIn?
    fun save(pending: PendingSignIn?)
}
