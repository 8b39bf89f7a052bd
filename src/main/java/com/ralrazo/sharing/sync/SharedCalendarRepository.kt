package com.ralrazo.sharing.sync

/**
 * A fixed display name, held in one place so every use shows the same text.
 */
private const val FORMER_MEMBER_NAME = "Former Member"
