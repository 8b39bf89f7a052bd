package com.ralrazo.ui.screens.event_group

/** Reopens the shifts step of the wizard, as a no-argument function. */
internal class ReopenShiftsStep(private val wizard: EventGroupWizardState) : () -> Unit {
    /**
     * As a () -> Unit, it fits any plain callback parameter.
     */
    override fun invoke() = wizard.reopenShiftsStep()
}
