package com.ralrazo.sharing

import com.ralrazo.data.EventRepository

/**
 * Registry of the per-group sharing [SharingRuntime]s.
 *
 * Groups are built lazily, on first access.
 */
class SharingRuntimes(val platform: SharingPlatform) {
    /** People sharing. */
    val people: SharingRuntime by lazy {
        // Kotlin's default lazy runs this only once, synchronized, on the first read.
        SharingRuntime.build(this, SharingGroup.People)
    }

    /** Your own devices. */
    val ownDevices: SharingRuntime by lazy {
        SharingRuntime.build(this, SharingGroup.OwnDevices)
    }

    /**
     * Reading both properties here builds any group not yet built, People first.
     */
    fun all(): List<SharingRuntime> = listOf(people, ownDevices)

    /**
     * Stack every group's decorator around the plain local [local]
     * repository: People sharing wraps it first, Own devices outermost.
     */
    fun wrapAll(local: EventRepository): EventRepository =
        ownDevices.wrapRepository(people.wrapRepository(local))
}
