/*
 * Left and right x positions plus a time unit factor, default 1.
 */
package com.nordalio.data

data class DiagramPositions(
    val leftX: Float = 0f,
    val rightX: Float = 0f,
    val timeUnitFactor: Float = 1f
)
