package com.ralrazo.phonenumbers

/**
 * WHAT: Drill-down step for the phone-numbers section.
 */
enum class PhoneNumbersStep { List, Add }
