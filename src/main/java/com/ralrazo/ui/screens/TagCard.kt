/*
 * Four card kinds, ordered Colour, Time, When, Visibility; ordinal follows that order.
 */
package com.ralrazo.ui.screens

enum class TagCard { Colour, Time, When, Visibility }
