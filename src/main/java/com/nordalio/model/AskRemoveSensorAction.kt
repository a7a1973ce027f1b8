/*
 * Wraps DiagnosticModel's sensor-removal request as a no-argument callback object.
 */
package com.nordalio.model

internal class AskRemoveSensorAction(val receiver: DiagnosticModel) : () -> Unit {
	override fun invoke() = receiver.askRemoveSensor()
}
