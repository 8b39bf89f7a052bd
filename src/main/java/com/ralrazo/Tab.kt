/*
 * Names each destination the app can move between; constants are ordinals in declaration order, so
 * reordering or inserting them changes any stored ordinal.
 */
package com.ralrazo

/**
 * Navigation destinations of the app.
 */
enum class Tab {
    /**
     * As the first constant, SetupWizard has ordinal 0 and heads Tab.entries.
     */
    SetupWizard,
    Backup,
    Calendar, Events, NewEvent, NewEventGroup, EventGroupDetail, RotaDetail, EventDetail, InnerEventDetail, IcsImportPreview, ReceivedInvite,
    More, Drafts, WaitingInvites, NotificationHistory,
    Settings, Tags, SavedPlaces, ZoneChange, CalendarSync, NotificationSettings, DefaultAlerts, NotesSettings, DataSources, CountrySettings, Sharing, LinkedDevices, RedeemCode, ScanAnything, SyncServer, Colours, OtherNames,
    DeveloperLogs, AppUpdate, AlphaUpdate, About, SendFeedback, Licences, Help,
}
