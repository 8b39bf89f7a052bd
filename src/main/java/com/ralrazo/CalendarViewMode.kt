package com.ralrazo

/** The calendar's view modes. */
internal enum class CalendarViewMode { Month, Week, Day, Year }
