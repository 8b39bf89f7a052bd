package com.ralrazo.sharing

import kotlinx.coroutines.flow.StateFlow

/** Ticks whenever the linked phone's invitations or the received event links change. */
fun linkedInviteChangedFlow(): StateFlow<Int> = LinkedInvites.changes
