package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

// Save/create button, plus a delete button when onDelete is given.
@Composable
private fun TagPageButtons(
    isNew: Boolean,
    canSave: Boolean,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    val c: CalendarColors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // One shape is shared so that the clip and the delete button's border outline follow the same
    // corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Modifier order matters here. The clip comes before the background so the fill follows
        // the rounded corners. The clickable comes after the clip so the press ripple stays inside
        // them, and the padding comes last so the whole padded area takes taps.
        Box(
            modifier = Modifier
                .helpTopic("tag.save")
                .fillMaxWidth()
                .clip(shape)
                .background(if (canSave) c.accent else c.faint)
                .clickable(enabled = canSave, onClick = onSave)
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label reads "Create Tag" for a new tag and "Save" otherwise. The text uses the
            // background colour so it shows against either fill.
            Text(
                if (isNew) "Create Tag" else "Save",
                color = c.bg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font,
            )
        }
        // Delete does not depend on canSave. When onDelete is given, the button is always
        // tappable, even while save is disabled.
        if (onDelete != null) {
            Box(
                modifier = Modifier
                    .helpTopic("tag.delete")
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.5.dp, c.border, shape)
                    .clickable(onClick = onDelete)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Delete Tag",
                    color = c.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font,
                )
            }
        }
    }
}

// Maps a tag icon name to its vector; unknown names give null.
private fun resolveTagIcon(name: String): (androidx.compose.ui.graphics.vector.ImageVector)? = when (name) {
    "tag" -> androidx.compose.material.icons.Icons.Default.LocalOffer
    "book" -> androidx.compose.material.icons.Icons.Default.Book
    "heart" -> androidx.compose.material.icons.Icons.Default.Favorite
    "star" -> androidx.compose.material.icons.Icons.Default.Star
    "bolt" -> androidx.compose.material.icons.Icons.Default.Bolt
    // Closest available icons for briefcase and handshake.
    "briefcase" -> Icons.Default.WorkOutline
    "handshake" -> Icons.Default.People
    else -> null
}

// MARK: - Help surface registration
//
// Anchor catalogue for the New/Edit Tag screen.
fun com.ralrazo.help.HelpRegistry.registerTagScreens() {
    // These ids must stay identical to the helpTopic strings used in the modifiers, such as
    // "tag.save" and "tag.delete", or those anchors will not match a registered topic.
    register(com.ralrazo.help.HelpTopic(
        id = "tag.name", title = "Tag name",
        body = "What the tag is called. It shows on every item it's attached to, so keep it short — 'work', 'school', 'errand'. The tag id below is only the internal handle.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.icon", title = "Tag icon",
        body = "The mark that stands in for the tag wherever there isn't room for the name. Pick the one that's quick to tell apart from the others.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.color", title = "Tag colour",
        body = "The colour shown on the icon. It's also what the quiet tint uses when this tag is switched on under Appearance. Use Custom… for a colour that isn't in the palette.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.save", title = "Save",
        body = "Keep what you've typed. This writes the tag to disk and takes effect at once — it is not a draft to come back to later.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.delete", title = "Delete tag",
        body = "Remove the tag locally. It is not a cloud delete; attached items will behave as if this tag no longer exists.",
    ))
}
