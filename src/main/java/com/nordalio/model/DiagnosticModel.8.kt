package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.ble.BleHandler
import com.nordalio.data.SensorData
import com.nordalio.data.SensorKind
import com.nordalio.data.SensorType
import com.nordalio.database.SensorEntity
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.*

class DiagnosticModel(
) : ViewModel(), Logger {

    val navController = NavHostController()

    val bleHandler = BleHandler(this)
    val repository = Repository()
    private var formatter = Formatter()


    private val _state = mutableStateOf(
        DiagnosticStatus(
            simulators=createSimulatorSensors(),
            editSensor = null,
        )
    )
    
    // Returns false only when a stored sensor with this address is disconnected and a reconnect
    // has been launched; the result comes back before the connect finishes.
    fun sensorFound(sensor: SensorEntity): Boolean {
        with(_state.value) {
            if (!devices.contains(sensor)) {
                // Matched by address, not by equality, because the stored entity carries its own
                // id, name and color.
                val existingSensor = sensors.find { it.entity.address == sensor.address }
                if (existingSensor != null) {
                    // Sensor is already known, check connection
                    if (existingSensor.connected) {
                        // No need to connect again
                        return true
                    } else {
                        viewModelScope.launch {
                            try {
                                bleHandler.connect(existingSensor.entity.address)
                            } catch (e: Exception) {
                                errorHandler(e)
                            }

                        }
                        return false
                    }
                }

                // A new list is built so that assigning the copied state replaces the value and
                // notifies observers.
                val newDevices = devices.toMutableList()
                newDevices.add(sensor)
                _state.value = _state.value.copy(devices = newDevices)
            }
        }

        return true
    }

    fun createSimulatorSensors(): List<SensorData> {

        val simulators = mutableListOf<SensorData>()
        val leftText = "Moxy L"
        val rightText = "Moxy R"
        simulators.add(
            SensorData(
                entity = SensorEntity(
                    kind = SensorKind.SIMULATOR.value,
                    type = SensorType.MuscleOxygen.value,
                    address = "LEFT",
                    enabled = true,
                    name = leftText,
                    displayName = leftText,
                    color = Color.Blue.toArgb()
                ),
                true,
                580
            )
        )

        simulators.add(
            SensorData(
                entity = SensorEntity(
                    kind = SensorKind.SIMULATOR.value,
                    type = SensorType.MuscleOxygen.value,
                    address = "RIGHT",
                    enabled = true,
                    name = rightText,
                    displayName = rightText,
                    color = Color(0, 127, 0).toArgb()
                ),
                true,
                620
            )
        )
        return simulators
    }

    fun getStoredSensors(): List<SensorData> {
        // Test accounts see only stored sensors whose name starts with "ScanSim_", followed by
        // both simulators.
        return if (isTestAccount()) {
            val sensors = _state.value.sensors.toMutableList()
            sensors.removeAll { !it.entity.name.startsWith("ScanSim_")}
            sensors.addAll(_state.value.simulators)
            sensors
        } else {
            _state.value.sensors
        }
    }

    private fun findFirstColorForType(sensorType: Int, existing: List<SensorData>): Int? {
        return existing.find { it.entity.type == sensorType }?.entity?.color
    }

    internal fun guessSensorDefaults(sensor: SensorEntity, existing: List<SensorData>): SensorEntity {

        val color = when (sensor.type) {
            SensorType.HeartRate.value -> Color.Red.toArgb()
            SensorType.MuscleOxygen.value -> {
                // Only the first stored sensor of this type is checked. If it is blue, the new
                // sensor gets green; otherwise it gets blue. So the first Moxy gets blue and every
                // later one gets green.
                val existingColorForType = findFirstColorForType(sensor.type, existing)
                if (existingColorForType == Color.Blue.toArgb()) Color(0, 127, 0).toArgb() else Color.Blue.toArgb()
            }
            else -> sensor.color
        }

        return sensor.copy(color = color)
    }

    @Composable
    fun getSensorTypeText(type: Int): String {
        return stringResource(getSensorTypeStringResource(type))
    }

    @Composable
    fun getSensorTypeShort(type: Int): String {
        return stringResource(getSensorTypeShortStringResource(type))
    }

    fun getSensorTypeStringResource(type: Int): StringResource {
        return when (type) {
            SensorType.HeartRate.value -> Res.string.heart_rate_sensor
            SensorType.MuscleOxygen.value -> Res.string.muscle_oxygen
            SensorType.BikeCadence.value -> Res.string.bike_cadence
            SensorType.BikePower.value -> Res.string.bike_power
            SensorType.TreadmillSpeedControl.value -> Res.string.speed_control
            else -> Res.string.unknown
        }
    }
    fun getSensorTypeShortStringResource(type: Int): StringResource {
        return when (type) {
            SensorType.HeartRate.value -> Res.string.heart_rate_short
            SensorType.MuscleOxygen.value -> Res.string.muscle_oxygen_short
            SensorType.BikeCadence.value -> Res.string.bike_cadence
            SensorType.BikePower.value -> Res.string.bike_power
            SensorType.TreadmillSpeedControl.value -> Res.string.speed_control
            else -> Res.string.unknown
        }
    }
    fun getLoadTypeStringResource(): StringResource {
        // With no load on the chart, the generic unknown text is used.
        _state.value.chart.load?.let {
            return getSensorTypeStringResource(it.curve.type)
        }
        return Res.string.unknown
    }
    fun getLoadUnitStringResource(): StringResource {
        _state.value.chart.load?.let {
            return formatter.getSensorValueUnitResource(it.curve.type)
        }
        return Res.string.unit_unknown
    }

    fun addSensor(sensor: SensorEntity) {
        val foundSensors =_state.value.devices
        val existingSensors =_state.value.sensors
        // Remove sensor from list of found devices
        val newDevices = foundSensors.toMutableList()
        newDevices.remove(sensor)
        _state.value = _state.value.copy(error = null, devices = newDevices)
        // A sensor whose address is already stored is never stored a second time.
        val sameAddressExits = existingSensors.find { it.entity.address == sensor.address} != null
        if (!sameAddressExits) {
            viewModelScope.launch {
                try {
                    // Find number of sensor with same type
                    val sensorOfType = existingSensors.filter { it.entity.type == sensor.type }.size
                    val defaultSensorName = getString(getSensorTypeStringResource(sensor.type))
                    val name =
                        if (sensorOfType > 0)
                            "${defaultSensorName} ${sensorOfType + 1}"
                        else
                            defaultSensorName
                    // Only Bluetooth sensors start enabled, and only they are passed to the BLE
                    // handler below.
                    val enabledByDefault = sensor.kind == SensorKind.BLUETOOTH.value // By default only bluetooth enabled

                    val entity = guessSensorDefaults(
                        sensor.copy(
                            name = name,
                            displayName = name,
                            enabled = enabledByDefault
                        ),
                        existingSensors
                    )
                    // The repository assigns the id, and the copy kept in state takes that id.
                    val id = repository.storeSensor(entity)

                    val newSensors = existingSensors.toMutableList()
                    newSensors.add(SensorData(entity.copy(id = id), enabled = enabledByDefault))
                    _state.value = _state.value.copy(sensors = newSensors)
                    if (enabledByDefault)
                        bleHandler.enable(entity)

                } catch (e: Exception) {
                    errorHandler(e)
                }
            }
        }
    }

    fun askRemoveSensor() {
        val editedSensor = _state.value.editSensor
        // Simulator sensors are never offered for removal, and a null removeSensor closes the
        // confirmation.
        if (editedSensor != null && editedSensor.kind != SensorKind.SIMULATOR.value)
            _state.value = _state.value.copy(error = null, errorDetail = null, menuExpanded = false, removeSensor = editedSensor)
        else
            _state.value = _state.value.copy(error = null, errorDetail = null, menuExpanded = false, removeSensor = null)
    }


    fun cancelRemoveSensor() {
        _state.value = _state.value.copy(error = null, errorDetail = null, removeSensor = null)
    }

    fun removeSensor(sensor: SensorEntity) {
        // The shortened list is built before the launch, but it is only put into state after the
        // repository removal succeeds. On failure, the list in state is left unchanged.
        val sensors = _state.value.sensors.toMutableList()
        val existing = sensors.find { it.entity.address == sensor.address }
        if (existing != null) {
            sensors.remove(existing)
        }

        viewModelScope.launch {
            try {
                repository.removeSensor(sensor)
                _state.value = _state.value.copy(busy = false, sensors = sensors)
                navController.navigateUp()
                // Only a connected sensor is disconnected, and only after it is removed from
                // storage and the screen has navigated up.
                if (existing != null && existing.connected)
                    bleHandler.disconnect(sensor.address)
            } catch (e: Exception) {
                errorHandler(e)
            }

        }
    }

}
