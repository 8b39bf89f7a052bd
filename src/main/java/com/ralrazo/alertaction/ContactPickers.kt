/*
 * Offers an optional contact picker through composition; it is null unless one is provided.
 */
@file:JvmName("ContactPickerKt")

package com.ralrazo.alertaction

import androidx.compose.runtime.staticCompositionLocalOf

val LocalContactPicker = staticCompositionLocalOf<ContactPicker?> { null }
