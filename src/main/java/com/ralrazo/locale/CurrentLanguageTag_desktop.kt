/*
 * Returns the JVM default locale's BCP 47 language tag.
 */
package com.ralrazo.locale

import java.util.Locale

internal fun currentLanguageTag(): String = Locale.getDefault().toLanguageTag()
