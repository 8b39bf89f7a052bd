package com.ralrazo.data.location

/**
 * Where the user is now, as far as the app knows: the latest [LivePlace] while it follows them,
 * else null. [LiveLocation] keeps it.
 */
object Whereabouts {
    var live: LivePlace? = null
}
