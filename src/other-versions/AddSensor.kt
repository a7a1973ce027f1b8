/*
 * Adds a sensor by filling in defaults against the existing list, saving it and appending it to
 * state. It also closes the dialog, replaces the thresholds and connects over BLE only when the
 * saved sensor is selected.
 */
package com.nordalio.model

import com.nordalio.data.SensorData
import com.nordalio.database.SensorEntity

internal suspend fun DiagnosticModel.addSensor(sensors: List<SensorData>, sensor: SensorEntity, newThresholds: List<SensorEntity>) = try {
	val newSensors = sensors.toMutableList()
	val withDefaults = guessSensorDefaults(sensor, sensors)
	val saved = repository.saveSensor(withDefaults)
	newSensors.add(SensorData(saved, false))
	_state.value =
		_state.value.copy(dialog = null, sensors = newSensors, thresholds = newThresholds)
	if (saved.selected) {
		bleHandler.connect(saved.address)
	}
} catch (e: Exception) {
	errorHandler(e)
}
