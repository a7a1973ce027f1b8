/*
 * Turns diagram drawing calls into PDF drawing commands on one PDFBox page content stream,
 * implementing DrawContext for rectangles, lines, text, bitmaps and filled circles. Callers give y
 * values that grow downward from the top of the page, and the getY overloads flip them against
 * pageHeight because PDF's origin is at the bottom left. Text metrics divide font units by 1000
 * and scale by font size. Translucent fills set a fill alpha through an extended graphics state
 * and reset it to 1 afterwards. closeStream ends the stream, so it belongs after the last draw
 * call.
 */
package com.nordalio.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toArgb

import com.nordalio.ui.DiagramSettings
import com.nordalio.ui.DrawContext
import com.nordalio.ui.DrawLineStroke

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.util.Matrix

/**
 * Passes white to DrawContext as backgroundColor, which the text overrides paint behind text when
 * fillBackground is set.
 */
class PdfBoxDrawContext(
    val document: PDDocument,
    val pageHeight: Float,
    val pdfStream: PDPageContentStream,
    settings: DiagramSettings
) : DrawContext(Color.White, settings) {

    /**
     * Used with defaultFontSize by measureText and both text overrides, so measured sizes match
     * drawn text.
     */
    val defaultFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val defaultFontSize = 12f

    fun closeStream() {
        pdfStream.close()
    }

    /**
     * Keeps alpha in the AWT color and passes null through, but PDF colors carry no alpha, so
     * translucency is set separately through the graphics state.
     */
    fun awtColor(c: Color?): java.awt.Color? = c?.let { java.awt.Color(it.toArgb(), true) }

    // PDF coordinates grow upwards, so flip against the page height
    fun getY(y: Float) = pageHeight - y
    fun getY(offset: Offset) = pageHeight - offset.y

    // Flipped y of the bottom edge of an area starting at offset
    fun getY(offset: Offset, size: Size) = pageHeight - offset.y - size.height

    override fun drawRect(topLeft: Offset, size: Size, stroke: DrawLineStroke) {
        // The negative height makes the rectangle run down the page from the flipped top edge:
        // with pageHeight 800, topLeft.y 100 and height 50 it spans PDF y 700 down to 650.
        pdfStream.addRect(topLeft.x, getY(topLeft), size.width, -size.height)
        pdfStream.setStrokingColor(awtColor(stroke.color))
        // Drawn width is one third of stroke.lineWidth, so a width of 3 strokes 1 unit.
        pdfStream.setLineWidth(stroke.lineWidth / 3f)
        pdfStream.stroke()
    }

    override fun drawFilledRect(topLeft: Offset, size: Size, color: Color) {
        pdfStream.addRect(topLeft.x, getY(topLeft), size.width, -size.height)
        pdfStream.setNonStrokingColor(awtColor(color))

        val alpha = color.alpha
        // The alpha set here stays in the stream's graphics state, which is why it is reset to 1
        // after the fill. Otherwise later fills would stay translucent.
        if (alpha < 1.0f) {
            val gs = PDExtendedGraphicsState()
            gs.setNonStrokingAlphaConstant(alpha)
            pdfStream.setGraphicsStateParameters(gs)
        }

        pdfStream.fill()

        if (alpha < 1.0f) {
            val gs = PDExtendedGraphicsState()
            gs.setNonStrokingAlphaConstant(1.0f)
            pdfStream.setGraphicsStateParameters(gs)
        }
    }

    fun measureTextWidth(text: String, font: PDFont, targetFontSize: Float): Float {
        // Glyph widths are in thousandths of the font size: a total of 556 units at size 12 gives
        // 6.672.
        return font.getStringWidth(text) / 1000f * targetFontSize
    }

    fun getLineHeight(font: PDFont, fontSize: Float): Float {
        val box = font.boundingBox
        // Uses the full bounding box, and lowerLeftY is normally negative, so the height covers
        // both the parts above and below the baseline.
        return (box.upperRightY - box.lowerLeftY) / 1000f * fontSize
    }

    fun drawText(text: String, topLeft: Offset, font: PDFont, targetFontSize: Float, color: java.awt.Color) {
        val boundingBox = font.boundingBox
        // The bounding-box top serves as the ascent, and the baseline goes that far below topLeft:
        // with pageHeight 800, topLeft.y 100 and ascent 10 it lands at PDF y 690.
        val ascent = boundingBox.upperRightY / 1000f * targetFontSize

        pdfStream.beginText()
        pdfStream.setNonStrokingColor(color)
        pdfStream.setStrokingColor(color)
        pdfStream.setFont(font, targetFontSize)
        pdfStream.newLineAtOffset(topLeft.x, getY(topLeft.y + ascent))
        pdfStream.showText(text)
        pdfStream.endText()
    }

    override fun drawBitmap(image: ImageBitmap, topLeft: Offset, size: Size) {
        val bufferedImage = image.toAwtImage()
        // Each call encodes the bitmap into the document again, losslessly.
        val pdImage = LosslessFactory.createFromImage(document, bufferedImage)
        // drawImage anchors at the image's bottom-left corner, so the y passed in is the flipped
        // bottom edge.
        pdfStream.drawImage(pdImage, topLeft.x, getY(topLeft.y + size.height), size.width, size.height)
    }

    /**
     * Same arithmetic as measureTextWidth and getLineHeight, fixed to the default font and size.
     */
    override fun measureText(text: String): Size {
        val boundingBox = defaultFont.boundingBox
        val width = defaultFont.getStringWidth(text) / 1000f * defaultFontSize
        val height = (boundingBox.upperRightY - boundingBox.lowerLeftY) / 1000f * defaultFontSize
        return Size(width, height)
    }

    override fun drawText(text: String, topLeft: Offset, color: Color?, fillBackground: Boolean) {
        val boundingBox = defaultFont.boundingBox
        val ascent = boundingBox.upperRightY / 1000f * defaultFontSize

        if (fillBackground) {
            val textWidth = defaultFont.getStringWidth(text) / 1000f * defaultFontSize
            val textHeight = (boundingBox.upperRightY - boundingBox.lowerLeftY) / 1000f * defaultFontSize
            // Drawn before the text so the glyphs paint over it. It goes through drawFilledRect,
            // so a translucent background also works.
            drawFilledRect(topLeft, Size(textWidth, textHeight), backgroundColor)
        }

        pdfStream.beginText()
        // A null color falls back to black.
        pdfStream.setNonStrokingColor(awtColor(color) ?: java.awt.Color.BLACK)
        pdfStream.setFont(defaultFont, defaultFontSize)

        // PDFBox's newLineAtOffset sets relative to start of line.
        // Since we call beginText() for each, it's an absolute position on the page.
        // The baseline is what matters for text.
        // baseline (PDF) = pageHeight - (topLeft.y + ascent)
        pdfStream.newLineAtOffset(topLeft.x, getY(topLeft.y + ascent))
        pdfStream.showText(text)
        pdfStream.endText()
    }

    override fun drawTextRotated90(text: String, topLeft: Offset, color: Color?, fillBackground: Boolean) {
        val boundingBox = defaultFont.boundingBox
        val ascent = boundingBox.upperRightY / 1000f * defaultFontSize

        if (fillBackground) {
            val textWidth = defaultFont.getStringWidth(text) / 1000f * defaultFontSize
            val textHeight = (boundingBox.upperRightY - boundingBox.lowerLeftY) / 1000f * defaultFontSize
            // Rotated background: width becomes height, height becomes width
            drawFilledRect(topLeft, Size(textHeight, -textWidth), backgroundColor)
        }

        pdfStream.beginText()
        // Rotate by 90 degrees around the text origin
        val angle = Math.toRadians(90.0)
        // A counterclockwise turn about the flipped topLeft makes the text run up the page from
        // there.
        val matrix = Matrix.getRotateInstance(angle, topLeft.x, getY(topLeft.y))
        pdfStream.setTextMatrix(matrix)
        pdfStream.setNonStrokingColor(awtColor(color) ?: java.awt.Color.BLACK)
        pdfStream.setFont(defaultFont, defaultFontSize)

        // In the rotated text space, the ascent shift moves us to the right on the page.
        pdfStream.newLineAtOffset(0f, -ascent)
        pdfStream.showText(text)
        pdfStream.endText()
    }

    override fun drawLine(start: Offset, end: Offset, stroke: DrawLineStroke) {
        pdfStream.setStrokingColor(awtColor(stroke.color))
        // Same one-third width rule as drawRect.
        pdfStream.setLineWidth(stroke.lineWidth / 3f)
        pdfStream.moveTo(start.x, getY(start.y))
        pdfStream.lineTo(end.x, getY(end.y))
        pdfStream.stroke()
    }

    override fun drawFilledCircle(center: Offset, radius: Float, color: Color) {
        val pdfColor = awtColor(color)
        val alpha = color.alpha
        if (alpha < 1.0f) {
            val gs = PDExtendedGraphicsState()
            gs.setNonStrokingAlphaConstant(alpha)
            pdfStream.setGraphicsStateParameters(gs)
        }

        // Multiplied by radius, this gives how far each Bézier control point sits from its
        // on-curve endpoint for a quarter circle.
        val k = 0.5522848f // (4 * (sqrt(2) - 1) / 3)

        pdfStream.setNonStrokingColor(pdfColor)
        // The path starts at the leftmost point and runs through four quarter arcs. Because
        // center.y + radius is lower on the page, the order is bottom, right, top and back to
        // left.
        pdfStream.moveTo(center.x - radius, getY(center.y))
        pdfStream.curveTo(center.x - radius, getY(center.y + k * radius), center.x - k * radius, getY(center.y + radius), center.x, getY(center.y + radius))
        pdfStream.curveTo(center.x + k * radius, getY(center.y + radius), center.x + radius, getY(center.y + k * radius), center.x + radius, getY(center.y))
        pdfStream.curveTo(center.x + radius, getY(center.y - k * radius), center.x + k * radius, getY(center.y - radius), center.x, getY(center.y - radius))
        pdfStream.curveTo(center.x - k * radius, getY(center.y - radius), center.x - radius, getY(center.y - k * radius), center.x - radius, getY(center.y))
        pdfStream.fill()

        // Restores full opacity so it does not leak into later fills.
        if (alpha < 1.0f) {
            val gs = PDExtendedGraphicsState()
            gs.setNonStrokingAlphaConstant(1.0f)
            pdfStream.setGraphicsStateParameters(gs)
        }
    }
}
