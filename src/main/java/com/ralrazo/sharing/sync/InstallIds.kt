package com.ralrazo.sharing.sync

import org.layeredencryption.CryptoProvider

/** Install ids: the id a linked browser gives itself, left sealed for the phone at the rendezvous. */
object InstallIds {
    /** Install ids made by development builds start with this. */
    const val DEVELOPER_PREFIX = "dev-"

    /** Opens an install id sealed under the pairing's [masterKey] for [rendezvous]; throws when it does not open. */
    fun openFromLink(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String, sealed: ByteArray): String =
        provider.open(linkKey(provider, masterKey, rendezvous), sealed, "install-id".encodeToByteArray()).decodeToString()

    /** The key an install id is sealed with at [rendezvous]. */
    fun linkKey(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String): ByteArray =
        provider.hkdf(masterKey, rendezvous.encodeToByteArray(), "install-id".encodeToByteArray())

    fun isDeveloperBuild(installId: String?): Boolean = installId?.startsWith(DEVELOPER_PREFIX) == true
}
