package com.ralrazo.calendarsync.caldav

/**
 * Reads the SRV records out of a raw DNS response.
 *
 * A response is a fixed header, a list of questions, and then a list of resource records. Each
 * resource record is a name, a type, a class, a TTL, and a length-prefixed data section. For SRV
 * the data section is three 16-bit numbers (priority, weight, port) followed by the name of the host
 * providing the service, and names inside it are allowed to point back at earlier names rather than
 * repeat them.
 */
internal class DnsReader(private val bytes: ByteArray) {

    private var at = 0

    fun readSrvRecords(): List<SrvRecord> {
        skip(4)                         // transaction id and flags
        val questions = u16()
        val answers = u16()
        // Together with the four bytes skipped above, this covers the 12-byte header.
        skip(4)                         // authority and additional counts, which we do not read

        repeat(questions) {
            name()                      // the name we asked about
            skip(4)                     // its type and class
        }

        val found = mutableListOf<SrvRecord>()
        repeat(answers) {
            name()                      // the name this record is about, which we do not need
            val type = u16()
            skip(6)                     // the class, then the TTL
            val length = u16()

            // This is taken before decoding, so records of other types, and any bytes an SRV
            // decode leaves behind, are skipped by their declared length.
            val endOfRecord = at + length
            if (type == DNS_TYPE_SRV) found += readSrvData()
            // jump to the end of the record however much of it we chose to decode
            at = endOfRecord
        }
        return found
    }

    private fun readSrvData(): SrvRecord {
        val priority = u16()
        val weight = u16()
        val port = u16()
        return SrvRecord(priority = priority, weight = weight, port = port, target = name())
    }

    /**
     * A domain name, joined into dotted form. Compression pointers are followed; [at] ends up just
     * past the name as written at its original position.
     */
    private fun name(): String {
        val labels = mutableListOf<String>()
        var cursor = at
        var jumped = false

        // This bound stops a malformed or malicious response from spinning forever.
        for (safetyCount in 0 until MAX_LABELS) {
            // Reading past the array throws, and DnsSrv.parseResponse turns that into no records.
            val length = bytes[cursor].toInt() and 0xFF

            when {
                length == 0 -> {
                    // After a pointer, [at] already sits past the name at its original place, so
                    // the end reached through the pointer must not move it.
                    if (!jumped) at = cursor + 1
                    return labels.joinToString(".")
                }
                length and POINTER_MASK == POINTER_MASK -> {
                    // The rest of this name appears somewhere earlier in the response.
                    val pointer = ((length and 0x3F) shl 8) or (bytes[cursor + 1].toInt() and 0xFF)
                    if (!jumped) {
                        at = cursor + 2
                        jumped = true
                    }
                    cursor = pointer
                }
                else -> {
                    labels += bytes.decodeToString(cursor + 1, cursor + 1 + length)
                    cursor += 1 + length
                }
            }
        }
        error("Compression pointers loop")
    }

    /**
     * Masked so that bytes above 0x7F read as 128..255 rather than negative values.
     */
    private fun u8(): Int = bytes[at++].toInt() and 0xFF
    private fun u16(): Int = (u8() shl 8) or u8()

    private fun skip(count: Int) {
        at += count
        check(at <= bytes.size) { "Ran past the end of the response" }
    }

    private companion object {
        const val POINTER_MASK = 0xC0
        const val MAX_LABELS = 128
    }
}
