package com.ralrazo.ui.calendar.title

/** The part a word plays in a title. */
enum class TitleWordRole { Title, Qualifier }
