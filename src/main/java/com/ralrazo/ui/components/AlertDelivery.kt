package com.ralrazo.ui.components

/**
 * The delivery method chosen for an alert.
 */
enum class AlertDelivery { Rings, Posts }
