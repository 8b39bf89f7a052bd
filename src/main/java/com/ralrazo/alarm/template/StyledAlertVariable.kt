/*
 * Lets a variable take a UnitStyle, and resolves with Long when no style is given.
 */
package com.ralrazo.alarm.template

interface StyledAlertVariable : AlertVariable {
    fun resolve(context: AlertTemplateContext, style: UnitStyle): String

    override fun resolve(context: AlertTemplateContext): String =
        resolve(context, UnitStyle.Long)
}
