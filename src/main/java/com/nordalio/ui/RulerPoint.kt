package com.nordalio.ui

/**
 * A label on a diagram axis and its position along the axis.
 */
data class RulerPoint(
    val text: String,
    val pos: Float
)
