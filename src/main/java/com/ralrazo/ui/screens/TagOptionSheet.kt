/*
 * Enumerates seven tag option sheet kinds, from Alarms to ExternalCalendar.
 */
package com.ralrazo.ui.screens

enum class TagOptionSheet { Alarms, Notifications, Locations, Notes, Links, People, ExternalCalendar }
