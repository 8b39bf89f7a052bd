package com.ralrazo.data

/**
 * Creates the app's [EventRepository]; the default is an in-memory repository.
 */
object EventRepositoryFactory {
    /**
     * Each call builds a new in-memory repository, so separate calls share no events.
     */
    fun createDefault(): EventRepository = InMemoryEventRepository()
}
