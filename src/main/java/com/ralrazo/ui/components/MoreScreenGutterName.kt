package com.ralrazo.ui.components

/** [MoreScreenGutter] under the name other screens use (a file of its own so the JVM getters differ). */
internal val moreScreenGutter = MoreScreenGutter
