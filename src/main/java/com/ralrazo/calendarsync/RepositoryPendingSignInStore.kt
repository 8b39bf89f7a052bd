/*
 * Implements PendingSignInStore by handing load and save straight to the EventRepository,
 * including a null save, with no caching or transformation.
 */
package com.ralrazo.calendarsync

import com.ralrazo.data.EventRepository

/**
 * Backs [PendingSignInStore] with the [EventRepository].
 */
class RepositoryPendingSignInStore(private val repository: EventRepository) : PendingSignInStore {
    override fun load(): PendingSignIn? = repository.getPendingSignIn()
    override fun save(pending: PendingSignIn?) = repository.savePendingSignIn(pending)
}
