/*
 * Names where sensor data comes from, simulated or Bluetooth LE, each with a fixed integer code.
 */
package com.nordalio.data

enum class SensorKind(val value: Int) {
    SIMULATOR(0),
    BLUETOOTHLE(1)
}
