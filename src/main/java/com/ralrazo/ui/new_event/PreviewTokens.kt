package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.SharingMember

/** The light sand palette around a form preview, so every colour read inside it resolves. */
@Composable
internal fun PreviewTokens(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors, content = content)
}

/** Three members to choose among in the people previews; "alex" is the user. */
internal val previewMembers: List<SharingMember> = listOf(
    SharingMember("sarah", "Sarah"),
    SharingMember("alex", "Alex", isSelf = true),
    SharingMember("sam", "Sam"),
)
