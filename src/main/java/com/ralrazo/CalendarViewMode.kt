package com.ralrazo

/** The calendar's view modes. */
enum class CalendarViewMode { Month, Week, Day, Year }
