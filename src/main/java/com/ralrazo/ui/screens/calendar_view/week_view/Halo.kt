/*
 * Pairs a halo ImageBitmap with a Float margin, both fixed at construction.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.graphics.ImageBitmap

class Halo(val image: ImageBitmap, val margin: Float)
