package com.ralrazo.drafts

import kotlinx.serialization.Serializable

/**
 * Snapshot sérialisable d'une alerte. Les champs facultatifs ont des valeurs
 * par défaut et ne sont pas écrits quand ils gardent ces valeurs.
 */
@Serializable
data class AlertSnapshot(
    val id: String,
    val title: String = "",
    val type: String,
    val timeMinutes: Int? = null,
    val timeDaysOffset: Int = 0,
    val triggerType: String? = null,
    val offsetMinutes: Int? = null,
    val launchPackage: String? = null,
    val launchLabel: String? = null,
    val callNumber: String? = null,
    val callName: String? = null,
    val joinUrl: String? = null,
    val joinKind: String? = null,
    val linkTitle: String? = null,
    /** Sonnerie mémorisée, en texte. */
    val rings: String? = null,
    /** Style d'affichage de l'alarme. */
    val displayStyle: String = "STANDARD",
    val enabled: Boolean = true,
)
