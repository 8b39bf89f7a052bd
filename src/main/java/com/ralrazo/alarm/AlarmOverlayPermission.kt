package com.ralrazo.alarm

/**
 * Whether the app may show an alarm as an overlay.
 */
interface AlarmOverlayPermission : AlertPermission
