package com.nordalio.model

import com.nordalio.data.SensorData

/**
 * Connects in order; the first failure silently skips the remaining sensors.
 */
internal suspend fun DiagnosticModel.createChartCoroutine(selected: List<SensorData>) = try {
	for (s in selected) {
		bleHandler.connect(s.entity.address)
	}
} catch (e: Exception) {
	// NOTHING
}
