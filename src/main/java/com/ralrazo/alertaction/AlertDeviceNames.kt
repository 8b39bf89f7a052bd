package com.ralrazo.alertaction

/** [LocalAlertDevices] under the lower-case name some screens read it by. */
val localAlertDevices = LocalAlertDevices
