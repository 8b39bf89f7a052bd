package com.ralrazo.ui.rendering

/** [LocalMinuteTick] under the name other screens use (a file of its own so the JVM getters differ). */
val localMinuteTick = LocalMinuteTick
