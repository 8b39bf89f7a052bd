package com.ralrazo

/**
 * The program's start: [startApp] installs the app's hooks, opens the stored calendar, sets its
 * work going and shows the window holding the shell.
 */
fun main() = startApp()
