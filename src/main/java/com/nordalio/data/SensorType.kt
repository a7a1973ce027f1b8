/*
 * Lists measured sensor types, each with a fixed integer code and Unknown as zero.
 */
package com.nordalio.data

enum class SensorType(val value: Int) {
    Unknown(0),
    HeartRate(1),
    MuscleOxygen(2),
    BikePower(3),
    BikeCadence(4),
    TreadmillSpeedControl(5);
}
