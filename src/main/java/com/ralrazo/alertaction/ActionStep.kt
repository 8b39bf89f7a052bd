/*
 * Lists the six steps an action flow can be on, starting at Choose.
 */
package com.ralrazo.alertaction

enum class ActionStep { Choose, App, Phone, AddPhone, Link, AddLink }
