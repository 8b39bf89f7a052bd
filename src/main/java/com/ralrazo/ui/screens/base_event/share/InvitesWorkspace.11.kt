package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.sharing.eventlink.Invite

@Composable
private fun guestRowMoreIcon(invite: Invite, colors: CalendarColors) {
    // The guest's name in the description lets screen readers tell one row's menu button from
    // another's.
    Icon(
        Icons.Default.MoreHoriz,
        contentDescription = "More for " + invite.name,
        tint = colors.muted,
    )
}

@Composable
private fun ColumnScope.guestRowMenuItems(
    onOpenPerson: (String) -> Unit, invite: Invite, onRemovePerson: (String) -> Unit,
    bodyFont: FontFamily, menuOpen: MutableState<Boolean>, colors: CalendarColors,
) {
    DropdownMenuItem(
        text = { guestRowOpenPersonLabel(invite, bodyFont) },
        onClick = remember(onOpenPerson, invite) {
            { guestRowOpenPersonAction(onOpenPerson, invite, menuOpen) }
        },
    )
    DropdownMenuItem(
        text = {
            Text(
                "Remove Invite\u2026",
                color = colors.danger,
                fontFamily = bodyFont,
            )
        },
        onClick = remember(onRemovePerson, invite) {
            { guestRowRemovePersonAction(onRemovePerson, invite, menuOpen) }
        },
    )
}

@Composable
private fun guestRowCopyIcon(invite: Invite, colors: CalendarColors) {
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = "Copy " + invite.name + "'s link",
        modifier = Modifier.size(14.dp),
        tint = colors.accent,
    )
}

private fun guestRowMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

/**
 * Writing this state makes every composable that reads it recompose, which opens or closes the
 * menu.
 */
private fun setGuestRowMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

private fun addPeopleBoxTextChanged(textDelegate: MutableState<String>, text: String) {
    setAddPeopleBoxText(textDelegate, text)
}

@Composable
private fun addPeopleBoxPlaceholder(colors: CalendarColors, bodyFont: FontFamily) {
    Text(
        "Add people. Type a name, or paste a list with one name per line.",
        color = colors.faint,
        fontSize = 14.sp,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.addPeopleBoxButtonLabel(names: List<String>, bodyFont: FontFamily) {
    // Zero or one name shows plain "Add"; only a multi-name paste shows a count, so three names
    // read "Add 3 People".
    Text(
        if (names.size > 1) "Add " + names.size + " People" else "Add",
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

private fun addPeopleBoxText(textDelegate: MutableState<String>): String = textDelegate.value

/**
 * Writing this state recomposes the box and its button label.
 */
private fun setAddPeopleBoxText(textDelegate: MutableState<String>, value: String) {
    textDelegate.value = value
}
