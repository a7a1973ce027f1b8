/*
 * Holds a diagram's drawing and label settings as one immutable value. Stroke and colour fields
 * have defaults that can be overridden one by one. The unit texts, the two name maps and the
 * default logo have no defaults, so every caller must supply them.
 */
package com.nordalio.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Each zone fill colour sets alpha 0x30, which is 48 of 255, so the fills stay translucent. The
 * zone text colours omit alpha and so are fully opaque. The background stays null unless a colour
 * is given.
 */
data class DiagramSettings(
    val background: Color? = null,
    val rulerStroke: DrawLineStroke = DrawLineStroke(3f, Color.Black),
    val innerLineStroke: DrawLineStroke = DrawLineStroke(2f, Color.DarkGray),
    val innerLine2Stroke: DrawLineStroke = DrawLineStroke(2f, Color.LightGray),
    val lineStroke: DrawLineStroke = DrawLineStroke(3f, Color.Black),
    val loadStroke: DrawLineStroke = DrawLineStroke(3f, Color.Black),
    val thresholdStroke: DrawLineStroke = DrawLineStroke(3f, Color(0xB2,0x00,0xFF)),
    val colorZ1: Color = Color(0x00,0xFF,0xFF,0x30),
    val colorZ2: Color = Color(0x00,0xFF,0x00,0x30),
    val colorZ3: Color = Color(0xFF,0xFF,0x00,0x30),
    val colorZ4: Color = Color(0x7F,0x00,0xFF,0x30),
    val colorZ5: Color = Color(0xFF,0x00,0x00,0x30),
    val colorTextZ1: Color = Color(0,0,191),
    val colorTextZ2: Color = Color(0,127,0),
    val colorTextZ3: Color = Color(79,79,79),
    val colorTextZ4: Color = Color(127,0,255),
    val colorTextZ5: Color = Color(191,0,0),
    val unitTextL: String,
    val unitTextR: String,
    val unitTextTime: String,
    val loadCollapseText: String,
    val unitLoadText: String,
    val thresholdNames: Map<Int, String>,
    val zoneNames: Map<Int, String>,
    val defaultLogo: ImageBitmap
)
