/*
 * Encodes text into a QrCode by delegating to QrEncoder.
 */
package com.ralrazo.ui.screens.sharing

internal fun encodeQrCode(text: String): QrCode? = QrEncoder.encode(text)
