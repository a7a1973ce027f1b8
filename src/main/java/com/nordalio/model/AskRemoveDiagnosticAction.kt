/*
 * Wraps DiagnosticModel's diagnostic-removal request as a no-argument callback object.
 */
package com.nordalio.model

internal class AskRemoveDiagnosticAction(val receiver: DiagnosticModel) : () -> Unit {
	override fun invoke() = receiver.askRemoveDiagnostic()
}
