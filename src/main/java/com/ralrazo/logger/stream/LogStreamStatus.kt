/*
 * Models a log stream's states: off, starting, active on a port, or failed with a reason.
 */
package com.ralrazo.logger.stream

sealed interface LogStreamStatus {
    data object Off : LogStreamStatus
    data object Starting : LogStreamStatus
    data class Active(val port: Int) : LogStreamStatus
    data class Failed(val reason: String) : LogStreamStatus
}
