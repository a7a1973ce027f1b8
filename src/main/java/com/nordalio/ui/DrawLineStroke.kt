/*
 * Holds the width and colour for drawing a line.
 */
package com.nordalio.ui

import androidx.compose.ui.graphics.Color

data class DrawLineStroke(val lineWidth: Float, val color: Color)
