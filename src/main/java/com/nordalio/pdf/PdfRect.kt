package com.nordalio.pdf

/**
 * Area on a page in target units (72 per inch); y grows downwards from the top of the page.
 */
data class PdfRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
