/*
 * Splits text into base characters and combining marks using Unicode canonical decomposition
 * (NFD).
 */
package com.ralrazo.categories

import java.text.Normalizer

internal fun canonicalDecomposition(text: String): String =
	Normalizer.normalize(text, Normalizer.Form.NFD)
