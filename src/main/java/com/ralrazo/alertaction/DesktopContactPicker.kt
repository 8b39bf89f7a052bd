package com.ralrazo.alertaction

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities

/**
 * The desktop [ContactPicker]: the desktop keeps no address book of its own, so a contact is
 * picked as a contact card (a `.vcf` file, as address books export them). The card's name and
 * its first phone number are reported; a card without a number, or a cancelled dialog, reports
 * nothing.
 */
class DesktopContactPicker : ContactPicker {

    override fun pickPhoneNumber(onResult: (PickedContact) -> Unit) {
        SwingUtilities.invokeLater {
            val dialog = FileDialog(null as Frame?, "Choose a Contact Card", FileDialog.LOAD)
            dialog.setFilenameFilter { _, name -> name.lowercase().endsWith(".vcf") }
            dialog.isVisible = true
            dialog.dispose()
            val name = dialog.file ?: return@invokeLater
            val card = File(dialog.directory, name)
            runCatching { readCard(card.readText()) }.getOrNull()?.let(onResult)
        }
    }

    companion object {
        /** The first contact of a vCard text: its formatted name and first phone number. */
        fun readCard(text: String): PickedContact? {
            // Folded lines continue with a leading space or tab.
            val lines = text.replace(Regex("\r?\n[ \t]"), "").lines()
            var name: String? = null
            var number: String? = null
            for (line in lines) {
                val key = line.substringBefore(':').substringBefore(';').uppercase()
                val value = line.substringAfter(':', "").trim()
                when {
                    key == "END" -> break
                    key == "FN" && name == null -> name = unescape(value)
                    key == "TEL" && number == null -> number = value.removePrefix("tel:").takeIf { it.isNotBlank() }
                }
            }
            return number?.let { PickedContact(it, name?.takeIf { n -> n.isNotBlank() } ?: it) }
        }

        private fun unescape(value: String) =
            value.replace("\\,", ",").replace("\\;", ";").replace("\\n", " ").replace("\\\\", "\\")
    }
}
