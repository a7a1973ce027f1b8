/*
 * Starts a measurement by publishing the chart with measureRunning set, and it refreshes the
 * current person's diagnostics when there is one. It then starts the timer, runs the simulator for
 * test accounts, keeps the screen on and sends a start command to each addressed sensor line.
 */
package com.nordalio.model

import com.nordalio.data.ChartData
import com.nordalio.data.PersonListData
import com.nordalio.data.PersonWithDiagnostics
import com.nordalio.platform

internal suspend fun DiagnosticModel.runStartMeasure(
	currentPerson: PersonWithDiagnostics?,
	chartData: ChartData,
	persons: PersonListData
) = try {
	// Without a current person, persons stays unchanged.
	val result = if (currentPerson==null) {
		_state.value.copy(
			chart = chartData,
			measureRunning = true
		)
	} else {
		// Diagnostics are reloaded by the chart's person id, not taken from currentPerson.
		val diagnostics = repository.getDiagnosticsForPerson(chartData.diagnostic.personid)
		val updatedPersons = persons.copy(current = PersonWithDiagnostics(currentPerson.person, diagnostics))
		_state.value.copy(
			persons = updatedPersons,
			chart = chartData,
			measureRunning = true
		)
	}
	// State is published before the timer and sensors start, so an exception after this point
	// leaves the new state in place.
	_state.value = result
	startTimer()
	if (isTestAccount()) {
		startSimulator()
	}
	platform.keepScreenOn(true)
	chartData.lines.forEach {
		// Lines with an empty sensor address get no start command.
		if (it.sensorAddress.isNotEmpty()) {
			bleHandler.sendStartStop(it.sensorAddress, true)
		}
	}
} catch (e: Exception) {
	errorHandler(e)
}
