/*
 * One plotted line: its curve, sensor address, current value and points, all but the curve
 * defaulted.
 */
package com.nordalio.data

import com.nordalio.database.CurveEntity
import com.nordalio.database.PointEntity

data class LineData(
    val curve: CurveEntity,
    val sensorAddress: String = "",
    val currentValue: Int = 0,
    val values: List<PointEntity> = listOf()
)
