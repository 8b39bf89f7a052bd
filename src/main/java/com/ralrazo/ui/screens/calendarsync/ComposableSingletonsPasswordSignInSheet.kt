/*
 * Two composables lay out fixed sign-in sheets, one for Apple and one for CalDAV, each as a
 * padded, top-aligned column of a heading, two form fields and provider-specific help. Every field
 * gets a constant value and an empty change handler, so what the user types is never stored or
 * shown. The two sheets differ only in labels, values and the failure passed to the help.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SignInOutcome
import com.ralrazo.ui.components.FormField

/** Apple: an account address plus an app-specific password. */
@Composable
internal fun appleSignInContent() {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SheetHeading(eyebrow = "CONNECT", title = "Sign In to Apple")
        // The empty onValueChange drops every edit, so this field keeps showing the constant.
        FormField(label = "APPLE ACCOUNT", value = "sam@icloud.com", onValueChange = {})
        Spacer(Modifier.height(12.dp))
        // PasswordVisualTransformation masks only what is drawn; the value string passed in stays
        // as written.
        FormField(
            label = "APP-SPECIFIC PASSWORD",
            value = "abcd-efgh-ijkl-mnop",
            onValueChange = {},
            visualTransformation = PasswordVisualTransformation(),
        )
        // A null failure gives SignInHelp no sign-in outcome to report.
        SignInHelp(provider = CalendarProvider.Apple, failure = null)
    }
}

/** CalDAV: an email address plus the server URL, with the server-not-found help shown. */
@Composable
internal fun calDavSignInContent() {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SheetHeading(eyebrow = "CONNECT", title = "Sign In to CalDAV")
        FormField(label = "EMAIL ADDRESS", value = "sam@nas.example", onValueChange = {})
        Spacer(Modifier.height(12.dp))
        // The value is empty, and the server URL appears only as the placeholder argument.
        FormField(
            label = "SERVER ADDRESS",
            value = "",
            onValueChange = {},
            placeholder = "https://cloud.example.com/remote.php/dav",
        )
        SignInHelp(provider = CalendarProvider.CalDav, failure = SignInOutcome.ServerNotFound)
    }
}
