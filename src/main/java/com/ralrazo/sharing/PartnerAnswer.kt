/*
 * A fixed set of four answers; their declaration order sets each ordinal.
 */
package com.ralrazo.sharing

enum class PartnerAnswer { Hide, ShowAgain, Decline, AddBack }
