package com.nordalio.pdf

/**
 * A TemplateMargin resolved to target units.
 */
data class PdfMargin(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
