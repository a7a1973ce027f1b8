package com.nordalio.model

import com.nordalio.platform

/**
 * Any beep failure is swallowed and never reaches errorHandler.
 */
internal suspend fun DiagnosticModel.runBeepForSwitch(done: Boolean) = try {
	platform.switchBeep(done)
} catch (e: Exception) {
	// NO CARE ABOUT THIS ONE
}
