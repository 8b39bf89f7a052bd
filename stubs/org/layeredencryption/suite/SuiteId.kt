// Stands in for the outside layered-encryption library's suite ids: which set of algorithms an
// invite was sealed with.
package org.layeredencryption.suite

/** The algorithm suites, by the id written into links. */
enum class SuiteId(val id: String) {
    /** X25519 agreement, Ed25519 signatures, AES-256-GCM sealing. */
    LEP_HYBRID_2026("lep-hybrid-2026");

    companion object {
        fun of(id: String): SuiteId? = entries.firstOrNull { it.id == id }
    }
}
