package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.about.CalenditeLinks
import com.ralrazo.feedback.Feedback
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.update.rememberAppUpdater

// "Send Feedback" opens the in-app feedback page when it is available and
// otherwise hands a feedback mailto link to the platform's `UriHandler`.
// If that handoff fails, the row shows the feedback address as its subtitle.
@Composable
private fun SendFeedbackRow(inter: FontFamily, onOpenPage: () -> Unit) {
    val updater = rememberAppUpdater()
    val uriHandler = LocalUriHandler.current
    // Set once the mailto handoff fails; the address then appears as the
    // row's subtitle.
    var failed by remember { mutableStateOf(false) }
    // The click lambda is rebuilt only when the updater, URI handler or page callback changes.
    SettingsListRow(
        title = "Send Feedback",
        inter = inter,
        subtitle = ("feedback@mail.example").takeIf { failed },
        modifier = Modifier.helpTopic("more.feedback"),
        onClick = remember(updater, uriHandler, onOpenPage) {
            {
                // Checked on each click, not at composition, so the choice follows Feedback's
                // current availability.
                if (Feedback.isAvailable()) {
                    onOpenPage()
                } else {
                    // The link carries the running version, platform name and model bundle version
                    // read from the updater.
                    val mailto = CalenditeLinks.feedbackMailto(
                        currentVersion = updater.current,
                        platform = updater.platformName,
                        modelBundle = updater.modelBundleVersion,
                    )
                    // Nothing here clears the failed flag, so the subtitle stays while the row
                    // remains composed.
                    try {
                        uriHandler.openUri(mailto)
                    } catch (_: Throwable) {
                        // No handler could open the link.
                        failed = true
                    }
                }
            }
        },
    )
}
