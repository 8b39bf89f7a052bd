/*
 * Pairs an EdgeBlock with a Float slide value; both are read-only.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

class Held(val block: EdgeBlock, val slide: Float)
