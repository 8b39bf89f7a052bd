package com.ralrazo.phonenumbers

/** The phone number of an item, as the model declares it. */
typealias PhoneNumber = com.ralrazo.models.PhoneNumber
