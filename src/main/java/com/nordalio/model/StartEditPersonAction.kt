/*
 * Wraps DiagnosticModel's startEditPerson as a no-argument callback object.
 */
package com.nordalio.model

internal class StartEditPersonAction(val receiver: DiagnosticModel) : () -> Unit {
	override fun invoke() = receiver.startEditPerson()
}
