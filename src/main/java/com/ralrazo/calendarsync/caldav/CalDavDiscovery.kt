package com.ralrazo.calendarsync.caldav

/**
 * Find a CalDAV server from an email address alone.
 *
 * CalDAV has a documented way of finding a user's server from nothing but their address
 * (RFC 6764). Instead of trusting one calculation, this builds a short list of where the server
 * might be and tries each in order.
 *
 * The order matters. The published SRV records for the domain come first, and the conventional
 * guesses come last.
 */
class CalDavDiscovery(
    private val client: CalDavClient,
    private val srv: SrvLookup = platformSrvLookup(),
) {
    /**
     * @return the first candidate that answers a credentialled request, meaning it is really a
     *   CalDAV server and these credentials work on it.
     */
    suspend fun discover(emailAddress: String, password: String): CalDavResult<String> {
        val domain = emailAddress.substringAfter('@', "").trim()
        if (domain.isEmpty()) return CalDavResult.Failed("That does not look like an email address.")

        // Set when any candidate rejects the credentials, so the end result reports a wrong
        // password rather than no server.
        var sawUnauthorised = false
        // Candidates are tried one at a time in list order, and the first Ok ends the search.
        for (candidate in candidatesFor(domain)) {
            when (val result = client.currentUserPrincipal(candidate, emailAddress, password)) {
                is CalDavResult.Ok -> return CalDavResult.Ok(candidate)

                // Right place, wrong password. Worth remembering, but the remaining candidates are
                // still tried first.
                is CalDavResult.Unauthorised -> sawUnauthorised = true
                // Not there, or not answering. Move on.
                is CalDavResult.Failed -> Unit
            }
        }

        // Unauthorised outranks Failed, because a rejection proves a server was reached even if
        // other candidates failed.
        return if (sawUnauthorised) CalDavResult.Unauthorised
        else CalDavResult.Failed("Couldn't find a calendar server for $domain.")
    }

    /** Every address worth trying, most specific first, with duplicates removed. */
    internal suspend fun candidatesFor(domain: String): List<String> {
        // SRV results come first, and distinct keeps the first occurrence, so a duplicate stays at
        // its SRV position.
        val fromSrv = srvCandidates(domain)
        val fromConvention = conventionalCandidates(domain)
        // The same address can come from both sources, so it is only tried once.
        return (fromSrv + fromConvention).distinct()
    }

    private suspend fun srvCandidates(domain: String): List<String> {
        val records = srv.srvRecords(DnsSrv.serviceNameFor(domain))

        // The record gives a host and a port, but not whether the server answers at the
        // `.well-known` path or at the root, so both are offered in that order.
        return records.flatMap { record ->
            val origin = record.originFor()
            listOf("$origin/.well-known/caldav", origin)
        }
    }

    private fun SrvRecord.originFor(): String {
        // The record points at a host, not a web address. On the standard HTTPS port the port is
        // left out of the URL.
        val host = target.trimEnd('.')
        return if (port == HTTPS_PORT) "https://$host" else "https://$host:$port"
    }

    private fun conventionalCandidates(domain: String): List<String> = listOf(
        // The standard location.
        "https://$domain/.well-known/caldav",
        // A dedicated CalDAV host name under the domain.
        "https://caldav.$domain",
        // The top of the domain itself.
        "https://$domain",
    )

    private companion object {
        // The standard HTTPS port.
        const val HTTPS_PORT = 443
    }
}
