/*
 * Drives the app-update flow. AppUpdateScreen holds the status, collects install progress from an
 * AppUpdater and hands plain values and callbacks to AppUpdateContent, which the previews also
 * render with fixed data. Status starts as Checking and is replaced by checkUpdate on first
 * composition and on each recheck. Every status change re-fetches the catalog notes. UpdateAction
 * picks the controls for each status, and AvailableAction then picks them for each install step,
 * sending Play installs to the store listing.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.update.AppUpdater
import com.ralrazo.update.UpdateStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.Tab
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.notes.MarkdownView
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.update.InstallProgress
import com.ralrazo.update.bundledReleaseNotes
import com.ralrazo.update.rememberAppUpdater
import com.ralrazo.update.rememberInstalledLabel
import kotlinx.coroutines.launch
import org.jetbrains.compose.ui.tooling.preview.Preview

private suspend fun checkAndSetStatus(
    alpha: Boolean,
    updater: AppUpdater,
    statusState: MutableState<UpdateStatus>
) {
    val status = checkUpdate(alpha, updater)
    statusState.value = status
}

/**
 * Update screen opened from the More tab.
 *
 * The check runs the moment the screen appears, and every outcome leaves a way
 * forward. An available update gets its own Download & Install action; Play
 * installs are handed to Google Play instead. Below that, release notes for the
 * available version and for the installed one.
 */
@Composable
fun AppUpdateScreen(state: CalendarState, alpha: Boolean = false) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val updater = rememberAppUpdater()
    // Scope for the recheck launch; its coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Checking is the first state, so the action area shows a spinner until the first check
    // returns.
    var status by remember {
        mutableStateOf<UpdateStatus>(UpdateStatus.Checking(updater.current))
    }
    // Install progress comes from the updater's state flow, and each new value recomposes the
    // action area.
    val install by updater.installProgress.collectAsState()
    // Keyed on Unit, so the check runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        status = checkUpdate(alpha, updater)
    }

    // Release notes of the available version, fetched whenever the status
    // carries a notes URL.
    var availableNotes by remember { mutableStateOf<String?>(null) }
    // Reruns on every status change. Any status that is not Available, including the Checking set
    // by a recheck, has no URL and resets the notes to null.
    LaunchedEffect(status) {
        val url = (status as? UpdateStatus.Available)?.notesUrl
        availableNotes = url?.let { updater.releaseNotes(it) }
    }

    // The installed label is computed from the version carried by the latest status. onRecheck
    // first sets Checking, which shows the spinner and clears the catalog notes, then launches a
    // fresh check. onBack only switches the tab to More.
    AppUpdateContent(
        colors = c, inter = inter, headerFont = headerFont,
        title = if (alpha) "Alpha Update" else "Update App",
        status = status,
        installedLabel = rememberInstalledLabel(updater, status.current),
        install = install,
        installedFromPlay = updater.installedFromPlay,
        modelBundleVersion = updater.modelBundleVersion,
        availableNotes = availableNotes,
        bundledNotes = bundledReleaseNotes(),
        onBack = { state.currentTab = Tab.More },
        onRecheck = {
            status = UpdateStatus.Checking(updater.current)
            scope.launch { status = checkUpdate(alpha, updater) }
        },
        onInstall = { updater.downloadAndInstall(it) },
        onOpenPlay = { updater.openPlayListing() },
    )
}

/**
 * Stateless body of the update screen: everything it shows comes from its parameters, which is why
 * the previews can call it with fixed values. The column scrolls, so long release notes extend the
 * page.
 */
@Composable
internal fun AppUpdateContent(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    title: String = "Update App",
    status: UpdateStatus,
    installedLabel: String,
    install: InstallProgress,
    installedFromPlay: Boolean,
    modelBundleVersion: String?,
    availableNotes: String?,
    /** Notes baked into this build. */
    bundledNotes: String?,
    onBack: () -> Unit,
    onRecheck: () -> Unit,
    onInstall: (apkUrl: String) -> Unit,
    onOpenPlay: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        HelpScreenTopic("screen.update")
        MoreScreenHeader(title = title, onBack = onBack)
        Spacer(Modifier.height(28.dp))

        // Developer builds are labelled as a build rather than a version; the value text is the
        // same either way.
        InfoCard(
            label = if (status.current.developerBuild) "INSTALLED BUILD" else "INSTALLED VERSION",
            value = installedLabel,
            c = colors,
            inter = inter,
        )

        // The language-model bundle has its own version row.
        if (modelBundleVersion != null) {
            Spacer(Modifier.height(12.dp))
            InfoCard(label = "LANGUAGE MODEL", value = modelBundleVersion, c = colors, inter = inter)
        }

        Spacer(Modifier.height(20.dp))
        UpdateAction(
            status = status,
            install = install,
            installedFromPlay = installedFromPlay,
            c = colors,
            inter = inter,
            onRecheck = onRecheck,
            onInstall = onInstall,
            onOpenPlay = onOpenPlay,
        )

        // The two "what's new" cards answer different questions: the bundled
        // one is what this app just became, the catalog one is what the newer
        // version would change. The catalog card starts expanded; the bundled
        // one only when no update is available.
        if (status is UpdateStatus.Available && availableNotes != null) {
            // The smart cast from the condition gives the label access to latestName, for example
            // "WHAT'S NEW IN 1.4.0".
            Spacer(Modifier.height(20.dp))
            NotesCard(
                c = colors, inter = inter,
                label = "WHAT'S NEW IN ${status.latestName}",
                notes = availableNotes,
                initiallyExpanded = true,
            )
        }
        // Shown whenever this build carries notes, whatever the check result. UpToDate gives
        // initiallyExpanded true and Available gives false.
        if (bundledNotes != null) {
            Spacer(Modifier.height(12.dp))
            NotesCard(
                c = colors, inter = inter,
                label = "WHAT'S NEW IN THIS VERSION",
                notes = bundledNotes,
                initiallyExpanded = status !is UpdateStatus.Available,
            )
        }
        // Bottom space, so the last card keeps a gap from the edge when scrolled to the end.
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Collapsible card. Tapping the header flips a local flag, and the Markdown body is composed only
 * while the card is expanded. initiallyExpanded is read only when the state is first created for a
 * label. So a card whose label stays the same keeps its current expansion when the status later
 * changes, for example from UpToDate to Available.
 */
@Composable
private fun NotesCard(
    c: CalendarColors,
    inter: FontFamily,
    label: String,
    notes: String,
    initiallyExpanded: Boolean,
) {
    // Keyed on the label so the "available" catalog card doesn't inherit the
    // expanded state of the bundled card just above it.
    var isExpanded by remember(label) { mutableStateOf(initiallyExpanded) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        // The whole header row is the tap target, not only the arrow.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { isExpanded = !isExpanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = c.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                fontFamily = inter, letterSpacing = 0.8.sp,
                modifier = Modifier.weight(1f),
            )
            // The arrow points up while open and down while collapsed.
            Text(
                text = if (isExpanded) "▴" else "▾",
                color = c.muted, fontSize = 14.sp, fontFamily = inter,
            )
        }
        if (isExpanded) {
            Spacer(Modifier.height(10.dp))
            MarkdownView(notes, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Label-over-value card with the same surface, corners and padding as NotesCard, so the stacked
 * cards line up.
 */
@Composable
private fun InfoCard(label: String, value: String, c: CalendarColors, inter: FontFamily) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Text(
            text = label,
            color = c.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            fontFamily = inter, letterSpacing = 0.8.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = value,
            color = c.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
    }
}

/**
 * Chooses the status line and any button for each UpdateStatus case. Unsupported shows only its
 * reason with no button, so a new check there only runs when the screen is composed again.
 */
@Composable
private fun UpdateAction(
    status: UpdateStatus,
    install: InstallProgress,
    installedFromPlay: Boolean,
    c: CalendarColors,
    inter: FontFamily,
    onRecheck: () -> Unit,
    onInstall: (apkUrl: String) -> Unit,
    onOpenPlay: () -> Unit,
) {
    when (status) {
        is UpdateStatus.Checking -> Busy("Checking for updates…", c, inter)

        is UpdateStatus.UpToDate -> {
            StatusLine("You're on the latest version.", c.muted, inter)
            // Up to date is not an error, so the recheck is offered as a secondary button.
            SecondaryButton("Check Again", c, inter, onRecheck)
        }

        is UpdateStatus.Failed -> {
            // The failure reason uses the danger color and the retry is a primary button. Both
            // retries go through the same onRecheck.
            StatusLine(status.reason, c.danger, inter)
            PrimaryButton("Try again", c, inter, onClick = onRecheck)
        }

        is UpdateStatus.Unsupported -> StatusLine(status.reason, c.muted, inter)

        is UpdateStatus.ManagedByPlay -> {
            // No download path applies here, so the store listing is the only action.
            StatusLine("Datebook updates through Google Play.", c.muted, inter)
            PrimaryButton("Open Google Play", c, inter, onClick = onOpenPlay)
        }

        is UpdateStatus.Available -> AvailableAction(
            status = status,
            install = install,
            installedFromPlay = installedFromPlay,
            c = c,
            inter = inter,
            onInstall = onInstall,
            onOpenPlay = onOpenPlay,
        )
    }
}

/**
 * Always states the new version first. It then either sends Play installs to the store or shows
 * the current step of the updater's own download: Idle offers Download & Install, Downloading
 * shows a bar, HandedToInstaller a spinner, and Failed the reason with a Retry.
 */
@Composable
private fun AvailableAction(
    status: UpdateStatus.Available,
    install: InstallProgress,
    installedFromPlay: Boolean,
    c: CalendarColors,
    inter: FontFamily,
    onInstall: (apkUrl: String) -> Unit,
    onOpenPlay: () -> Unit,
) {
    StatusLine("Version ${status.latestName} is available.", c.text, inter)
    // Play installs are updated through Google Play, not by downloading the APK.
    if (installedFromPlay) {
        PrimaryButton("Open Google Play", c, inter, onClick = onOpenPlay)
        // The early return skips the install-progress branch for Play installs, whatever the
        // progress value is.
        return
    }
    when (install) {
        is InstallProgress.Downloading -> DownloadingBar(install.fraction, c, inter)
        is InstallProgress.HandedToInstaller -> Busy("Opening installer…", c, inter)
        is InstallProgress.Failed -> {
            StatusLine(install.reason, c.danger, inter)
            // Retry sends the same apkUrl from the status as the first install did.
            PrimaryButton("Retry", c, inter, onClick = { onInstall(status.apkUrl) })
        }
        is InstallProgress.Idle -> PrimaryButton("Download & Install", c, inter, onClick = { onInstall(status.apkUrl) })
    }
}

/**
 * Progress bar plus caption for a running download. A null fraction means no progress figure is
 * known: the bar runs indeterminate and the caption has no percentage.
 */
@Composable
private fun DownloadingBar(fraction: Float?, c: CalendarColors, inter: FontFamily) {
    Spacer(Modifier.height(4.dp))
    if (fraction == null) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = c.accent, trackColor = c.surface2,
        )
    } else {
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth(),
            color = c.accent, trackColor = c.surface2,
        )
    }
    Spacer(Modifier.height(8.dp))
    // toInt truncates, so a fraction of 0.427 gives " 42%", and 1.0 gives " 100%".
    val pct = if (fraction != null) " ${(fraction * 100).toInt()}%" else ""
    StatusLine("Downloading…$pct", c.muted, inter)
}

/**
 * Small accent spinner with a muted caption, used for states that have no progress figure.
 */
@Composable
private fun Busy(text: String, c: CalendarColors, inter: FontFamily) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(text = text, color = c.muted, fontSize = 14.sp, fontFamily = inter)
    }
}

/**
 * One line of status text; the bottom padding separates it from the button that usually follows.
 */
@Composable
private fun StatusLine(text: String, color: Color, inter: FontFamily) {
    Text(
        text = text,
        color = color, fontSize = 14.sp, fontFamily = inter,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

// --- Previews ----------------------------------------------------------------

private const val PREVIEW_NOTES = "## Rotas & Shifts\n\n" +
    "Rotas & Shifts is for a set of events with no ordinary week behind them.\n\n" +
    "## Smaller changes\n\n" +
    "- Opening an event from outside the current month now works."

/**
 * Alpha mode reads a fixed release manifest instead of the default check. A null check result
 * becomes UpToDate for the installed version, so once the call returns, the screen leaves
 * Checking.
 */
private suspend fun checkUpdate(alpha: Boolean, updater: AppUpdater): UpdateStatus = if (alpha) {
    updater.checkManifest(
        "https://downloads.datebook.example/681937a3be96.json",
    )
} else {
    updater.check()
} ?: UpdateStatus.UpToDate(updater.current)

/**
 * Preview of an available update in the Idle install state, with both notes cards. notesUrl stays
 * null because availableNotes is passed in directly.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AppUpdateScreen_Available_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // The updater is used here only for its current version, which the status needs.
        val updater = rememberAppUpdater()
        AppUpdateContent(
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
            headerFont = LocalHeaderFontFamily.current,
            status = UpdateStatus.Available(
                current = updater.current,
                latestName = "1.4.0",
                latestCode = 15L,
                notesUrl = null,
                apkUrl = "https://downloads.datebook.example/app.apk",
            ),
            installedLabel = "1.3.0",
            install = InstallProgress.Idle,
            installedFromPlay = false,
            modelBundleVersion = null,
            availableNotes = PREVIEW_NOTES,
            bundledNotes = PREVIEW_NOTES,
            onBack = {},
            onRecheck = {},
            onInstall = {},
            onOpenPlay = {},
        )
    }
}

/**
 * Up-to-date preview: there is no catalog card, and the bundled notes start expanded.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AppUpdateScreen_UpToDate_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        val updater = rememberAppUpdater()
        AppUpdateContent(
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
            headerFont = LocalHeaderFontFamily.current,
            status = UpdateStatus.UpToDate(updater.current),
            installedLabel = "1.4.0",
            install = InstallProgress.Idle,
            installedFromPlay = false,
            modelBundleVersion = null,
            availableNotes = null,
            bundledNotes = PREVIEW_NOTES,
            onBack = {},
            onRecheck = {},
            onInstall = {},
            onOpenPlay = {},
        )
    }
}
