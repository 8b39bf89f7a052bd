/*
 * A message-only subtype of IllegalArgumentException, so any catch of IllegalArgumentException
 * also catches it.
 */
package com.ralrazo.nl.draft

class NothingUnderstoodException(message: String) : IllegalArgumentException(message)
