/*
 * Holds one curve's load/value points, color and title; the remaining fields default to false,
 * zero or null.
 */
package com.nordalio.data

import com.nordalio.database.PersonEntity

data class LoadCurve(
    val type: Int,
    val values: List<LoadPoint>,
    val color: Int,
    val title: String,
    val displayType: Boolean = false,
    val currentValue: Int = 0,
    val person: PersonEntity? = null,
    val chartType: Int = 0,
    val creation: Long = 0,
    val maxCurveId: Long = 0
)
