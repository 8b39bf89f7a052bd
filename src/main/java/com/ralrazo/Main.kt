package com.ralrazo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.ralrazo.data.EventRepositoryFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The program's start: the app's hooks, the stored calendar and the work over it, and one
 * window holding the calendar.
 */
fun main() {
    installAppHooks()
    val repository = EventRepositoryFactory.createDefault()
    startRepositoryWork(repository, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    application { CalendarWindow() }
}

@Composable
private fun ApplicationScope.CalendarWindow() {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Calendar",
        state = rememberWindowState(size = DpSize(1200.dp, 800.dp)),
    ) {
        CalenditeTheme {
            val colors = LocalCalendarColors.current
            Surface(Modifier.fillMaxSize(), color = colors.bg, contentColor = colors.text) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Calendar", fontFamily = LocalHeaderFontFamily.current)
                }
            }
        }
    }
}
