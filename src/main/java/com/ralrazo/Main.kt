package com.ralrazo

/**
 * The program's start: [startApp] installs the app's hooks, opens the stored calendar, sets its
 * work going and shows the window holding the shell. A first argument is an .ics file to import.
 */
fun main(args: Array<String>) = startApp(args.firstOrNull())
