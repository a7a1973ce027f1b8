package com.nordalio.model

import com.nordalio.data.SensorData

/**
 * Connects in order; a failure is reported and the remaining sensors are still connected.
 */
internal suspend fun DiagnosticModel.createChartCoroutine(selected: List<SensorData>) {
	for (s in selected) {
		try {
			bleHandler.connect(s.entity.address)
		} catch (e: Exception) {
			errorHandler(e)
		}
	}
}
