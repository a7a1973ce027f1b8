/*
 * Reports Bluetooth LE as absent, unsupported, disabled and not permitted. It ignores connect,
 * disconnect, scan, start/stop and close, and setModel only keeps the model.
 */
package com.nordalio.ble

import com.nordalio.model.DiagnosticModel

/**
 * Stand-in: this desktop build has no Bluetooth LE. It reports no BLE and does nothing, so only
 * the model's simulator sensors measure.
 */
class BleHandler {
    private var model: DiagnosticModel? = null

    fun setModel(model: DiagnosticModel) {
        this.model = model
    }

    fun isBleImplemented(): Boolean = false

    fun hasBleFeature(): Boolean = false

    fun isBleEnabled(): Boolean = false

    fun isPermissionGranted(): Boolean = false

    fun connect(address: String) {
    }

    fun disconnect(address: String) {
    }

    fun scan() {
    }

    /**
     * Nothing is sent to any sensor.
     */
    fun sendStartStop(address: String, start: Boolean) {
    }

    fun close() {
    }
}
