/*
 * Pairs a stored curve entity with its point entities and live state; currentValue defaults to -1,
 * not 0.
 */
package com.nordalio.data

import com.nordalio.database.CurveEntity
import com.nordalio.database.PointEntity

data class LoadData(
    val curve: CurveEntity,
    val currentValue: Int = -1,
    val countDown: String = "",
    val lastBeep: Int = 0,
    val automatic: Map<Int,Int> = mapOf(),
    val values: List<PointEntity> = listOf()
)
