/*
 * Puts the given text on the Compose clipboard as an AnnotatedString with no styling; the receiver
 * model itself is not used.
 */
package com.nordalio.model

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal fun DiagnosticModel.copyToClipboard(clipboardManager: ClipboardManager, text: String) =
	clipboardManager.setText(AnnotatedString(text))
