package com.nordalio.pdf

/**
 * Measured size in target units.
 */
data class PdfSize(
    val width: Float,
    val height: Float
)
