package com.ralrazo.ui.adaptive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun prefersReducedMotion(): Boolean {
    // Читается один раз за время жизни композиции.
    return remember { macReduceMotion() }
}

private fun macReduceMotion(): Boolean {
    // Значение читается утилитой defaults из настроек Универсального доступа macOS.
    return runCatching {
        // Non-Mac systems start no process.
        if (!(System.getProperty("os.name") ?: "").startsWith("Mac")) return@runCatching false
        val process = ProcessBuilder("defaults", "read", "com.apple.universalaccess", "reduceMotion")
            .redirectErrorStream(true)
            .start()
        // Reading to the end before waitFor keeps the process from blocking on a full pipe; merged
        // error text never equals "1".
        val output = process.inputStream.bufferedReader().readText().trim()
        process.waitFor()
        // Включённым считается только значение 1; всё остальное, включая ошибки, — «выключено».
        output == "1"
    }.getOrDefault(false)
}
