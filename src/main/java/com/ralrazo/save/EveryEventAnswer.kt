package com.ralrazo.save

/**
 * What the user answered when a save asks whether to change an event for everyone.
 */
enum class EveryEventAnswer {
    /** Apply the change to the event for everyone. */
    Overwrite,

    /** Leave everyone else's version of the event as it is. */
    KeepTheirOwn,

    /** Abandon the save. */
    Cancel,
}
