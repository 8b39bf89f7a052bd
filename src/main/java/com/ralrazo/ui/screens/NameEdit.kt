/*
 * Describes one of two name edits on a sharing member, either adding the member or renaming them
 * to a given name.
 */
package com.ralrazo.ui.screens

import com.ralrazo.categories.PartnerName
import com.ralrazo.models.SharingMember

internal sealed interface NameEdit {
    data class Add(val person: SharingMember) : NameEdit
    data class Rename(val person: SharingMember, val name: PartnerName) : NameEdit
}
