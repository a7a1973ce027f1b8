/*
 * A zone spans startTime to endTime and has an integer type code.
 */
package com.nordalio.data

data class ZoneData(
    val startTime: Int,
    val endTime: Int,
    val type: Int
)
