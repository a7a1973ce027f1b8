/*
 * Implements the DrawContext drawing operations on a Compose DrawScope, using a TextMeasurer and
 * one fixed text style for all text. Each text call first measures the string, then may paint a
 * rectangle in backgroundColor sized to that measurement, then draws the glyphs either in the
 * given color or in the style's own black. Rotated text follows the same steps inside a rotation
 * about topLeft. Rectangle outlines are built from four separate lines, while filled shapes go
 * straight to DrawScope primitives.
 */
package com.nordalio.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

/**
 * DrawScope backed DrawContext implementation
 */
class DrawScopeContext(
    val drawScope: DrawScope,
    val textMeasurer: TextMeasurer,
    settings: DiagramSettings,
    background: Color,
) : DrawContext(
    backgroundColor = background,
    settings = settings,
) {
    /**
     * Shared by measuring and drawing, so a measured size matches the box the text is drawn in;
     * its black is the text color whenever a caller passes a null color.
     */
    val textStyle =
        TextStyle(
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            textAlign = TextAlign.Left,
        )

    override fun measureText(text: String): Size {
        // The layout size is whole pixels, which are converted to floats for the Size result.
        val textLayoutResult = textMeasurer.measure(AnnotatedString(text), textStyle)
        return Size(
            width = textLayoutResult.size.width.toFloat(),
            height = textLayoutResult.size.height.toFloat(),
        )
    }

    override fun drawText(
        text: String,
        topLeft: Offset,
        color: Color?,
        fillBackground: Boolean,
    ) {
        val textLayoutResult = textMeasurer.measure(AnnotatedString(text), textStyle)

        // The background is drawn first and sized to the measured layout, so it covers exactly the
        // text box and the text ends up on top of it.
        if (fillBackground) {
            drawScope.drawRect(
                color = backgroundColor,
                topLeft = topLeft,
                size = textLayoutResult.size.toSize(),
            )
        }

        // With an explicit color, the layout measured above is reused, and the given color
        // replaces the style's black.
        if (color != null) {
            drawScope.drawText(
                textLayoutResult = textLayoutResult,
                color = color,
                topLeft = topLeft,
            )
        } else {
            // Without a color, the text is measured again from the string and drawn in textStyle's
            // black.
            drawScope.drawText(
                textMeasurer = textMeasurer,
                text = text,
                topLeft = topLeft,
                style = textStyle,
            )
        }
    }

    override fun drawTextRotated90(
        text: String,
        topLeft: Offset,
        color: Color?,
        fillBackground: Boolean,
    ) {
        val textLayoutResult = textMeasurer.measure(AnnotatedString(text), textStyle)
        // A -90 degree turn about topLeft makes the text read from bottom to top, running upward
        // from topLeft. For example, a 40x16 label at (100,200) covers x 100..116 and y 160..200
        // on screen.
        drawScope.rotate(-90f, pivot = topLeft) {
            if (fillBackground) {
                drawScope.drawRect(
                    color = backgroundColor,
                    topLeft = topLeft,
                    size = textLayoutResult.size.toSize(),
                )
            }

            if (color != null) {
                drawScope.drawText(
                    textLayoutResult = textLayoutResult,
                    color = color,
                    topLeft = topLeft,
                )
            } else {
                // The measured size is passed as the layout constraint, so the text is laid out
                // within the same box as the background.
                drawScope.drawText(
                    textMeasurer = textMeasurer,
                    text = text,
                    topLeft = topLeft,
                    style = textStyle,
                    size = textLayoutResult.size.toSize(),
                )
            }
        }
    }

    override fun drawLine(
        start: Offset,
        end: Offset,
        stroke: DrawLineStroke,
    ) {
        // The stroke's color and width are passed through as they are; no cap or dash is set.
        drawScope.drawLine(
            color = stroke.color,
            start = start,
            end = end,
            strokeWidth = stroke.lineWidth,
        )
    }

    /**
     * Draws the outline as four lines, going down the left edge, across the bottom, up the right
     * edge and back along the top. For example, topLeft (10,20) with size 30x40 gives bottom 60
     * and right 40.
     */
    override fun drawRect(
        topLeft: Offset,
        size: Size,
        stroke: DrawLineStroke,
    ) {
        with(drawScope) {
            val lineColor = stroke.color
            val bottom = topLeft.y + size.height
            val right = topLeft.x + size.width
            drawLine(
                color = lineColor,
                start = topLeft,
                end = Offset(topLeft.x, bottom),
                strokeWidth = stroke.lineWidth,
            )
            drawLine(
                color = lineColor,
                start = Offset(topLeft.x, bottom),
                end = Offset(right, bottom),
                strokeWidth = stroke.lineWidth,
            )
            drawLine(
                color = lineColor,
                start = Offset(right, bottom),
                end = Offset(right, topLeft.y),
                strokeWidth = stroke.lineWidth,
            )
            drawLine(
                color = lineColor,
                start = Offset(right, topLeft.y),
                end = topLeft,
                strokeWidth = stroke.lineWidth,
            )
        }
    }

    /**
     * Fills the area in the given color with no outline.
     */
    override fun drawFilledRect(
        topLeft: Offset,
        size: Size,
        color: Color,
    ) = with(drawScope) {
        drawScope.drawRect(
            color = color,
            topLeft = topLeft,
            size = size,
        )
    }

    /**
     * Draws a filled disc of the given radius, centered on center.
     */
    override fun drawFilledCircle(
        center: Offset,
        radius: Float,
        color: Color,
    ) {
        with(drawScope) {
            drawScope.drawCircle(
                color = color,
                radius = radius,
                center = center,
            )
        }
    }
}
