/*
 * Urgency levels a reminder deadline can reach, from none to overdue.
 */
package com.ralrazo.ui.rendering

enum class DeadlineUrgency { None, DueSoon, Overdue }
