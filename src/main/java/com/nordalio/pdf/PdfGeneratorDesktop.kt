/*
 * Renders template pages into a PDF with PDFBox and opens finished files in the desktop's default
 * viewer. The calls must come in order: initDocument creates the document, each startPage adds a
 * page and a fresh draw context, finishPage closes that page's stream, and output saves everything
 * to bytes and closes the document. drawTextBox splits text into lines and hands each one to
 * drawAutoLineBreakText, which wraps it recursively at indexes chosen by getAutoLineBreakIndex.
 * With calcOnly set, the same path only measures, so layout can be sized before drawing.
 */
package com.nordalio.pdf

import androidx.compose.ui.geometry.Offset
import com.nordalio.ui.DiagramSettings
import java.awt.Desktop
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

class PdfGeneratorDesktop(settings: DiagramSettings) : PdfGenerator(settings) {
    /**
     * Null until the first startPage, and replaced on each later one; while it is null,
     * drawTextBox defers to the base class.
     */
    var drawContext: PdfBoxDrawContext? = null
    /**
     * Created by initDocument and closed by output, so it holds one document per init/output
     * cycle.
     */
    var pdfDocument: PDDocument? = null

    override suspend fun sharePdf(pdf: PdfFile) {
        // File.createTempFile needs a prefix of at least three characters.
        val tmp = File.createTempFile(pdf.name.padEnd(3, '_'), ".pdf")
        FileOutputStream(tmp).use {
            it.write(pdf.data)
        }
        // Hands the temp file to the desktop's associated PDF application.
        Desktop.getDesktop().open(tmp)
    }
    override fun initDocument() {
        super.initDocument()
        pdfDocument = PDDocument()
    }

    override fun getPdfDrawContext(): PdfBoxDrawContext? {
        return drawContext
    }

    override fun startPage(page: TemplatePage): PdfRect {
        val rc = super.startPage(page)
        val pageWidth = targetUnit(page.pageSize.width)
        val pageHeight = targetUnit(page.pageSize.height)
        val pdRectangle = PDRectangle(pageWidth, pageHeight)
        val pdPage = PDPage(pdRectangle)
        // Sets the media box with an explicit 0,0 origin and the same size as the page.
        pdPage.mediaBox = PDRectangle(0f,0f,pageWidth, pageHeight)
        // Without initDocument, no page is added and drawContext stays as it was, but the base
        // rect is still returned.
        pdfDocument?.let { doc ->
            doc.addPage(pdPage)
            val pdStream = PDPageContentStream(doc, pdPage)
            drawContext = PdfBoxDrawContext(doc, pageHeight, pdStream, settings)
        }
        return rc
    }

    override fun finishPage() {
        drawContext?.closeStream()
    }

    override fun output(name: String): PdfFile {
        val os = ByteArrayOutputStream()
        // With no document, nothing is written and the returned PdfFile holds an empty byte array.
        pdfDocument?.save(os)
        os.close()
        pdfDocument?.close()
        return PdfFile(name, os.toByteArray())
    }

    // Index at which text has to be wrapped to fit into width, preferring the last whitespace
    fun getAutoLineBreakIndex(drawContex: PdfBoxDrawContext, text: String, width: Float, font: PDFont, fontSize: Float): Int {
        val sb = StringBuilder()
        var breakIndex = -1
        text.forEach { ch ->
            if (ch.isWhitespace()) breakIndex = sb.length
            sb.append(ch)
            val lineText = sb.toString()
            val textWidth = drawContex.measureTextWidth(lineText, font, fontSize)
            if (textWidth > width) {
                // For "ab cd" where "ab c" fits but "ab cd" does not, the space at length 2 gives
                // 2. With no usable whitespace, the count of characters before the overflowing one
                // is returned, which is 0 when the first character alone is too wide.
                return if (breakIndex > 0) breakIndex else sb.length - 1
            }
        }
        // The whole text fits, so its full length is returned.
        return sb.length
    }

    fun drawAutoLineBreakText(
        drawContex: PdfBoxDrawContext,
        text: String,
        style: TemplateStyle,
        rect: PdfRect,
        lineHeight: Float,
        calcOnly: Boolean,
        font: PDFont,
        fontSize: Float,
        color: java.awt.Color
        ): PdfSize {
            val w = drawContex.measureTextWidth(text, font, fontSize)
            if (w > rect.width) {
                val index = getAutoLineBreakIndex(drawContex,text, rect.width, font, fontSize)
                // Index 0 means not even one character fits; the line is drawn unwrapped at the
                // left edge and reported as the full rect width.
                if (index > 0) {
                    val t1 = text.substring(0, index)
                    // The trimmed prefix is drawn through the same method, so it is still aligned
                    // by halign.
                    val s1 = drawAutoLineBreakText(drawContex, t1.trimEnd(), style, rect, lineHeight,calcOnly, font, fontSize, color)
                    val r2 = rect.copy(y = rect.y + s1.height, height = rect.height - s1.height)
                    // For a rect height of 30 and a lineHeight of 12, the first line leaves 18 and
                    // continues, and the next leaves 6 and stops here. The full rect height is
                    // reported, and the rest of the text is dropped.
                    if (r2.height < lineHeight) {
                        return PdfSize(s1.width, rect.height)
                    }
                    val t2 = text.substring(index)
                    // The remainder can wrap again in a deeper call, each one placed inside the
                    // rect that is left.
                    val s2 = drawAutoLineBreakText(drawContex, t2.trimStart(), style, r2, lineHeight,calcOnly, font, fontSize, color)
                    return PdfSize(max(s1.width, s2.width), s1.height + s2.height)
                } else {
                    if (!calcOnly) drawContex.drawText(text, Offset(rect.x, rect.y), font, fontSize, color)
                    return PdfSize(rect.width, lineHeight)
                }
            } else {
                if (!calcOnly) {
                    // halign is compared against HAlign values and applies only to lines that fit,
                    // while wrapped pieces come back through this branch.
                    val x = when (style.halign) {
                        HAlign.RIGHT.value -> rect.x + rect.width - w
                        HAlign.CENTER.value -> rect.x + (rect.width - w) / 2
                        else -> rect.x
                    }
                    drawContex.drawText(text, Offset(x, rect.y), font, fontSize, color)
                }
                return PdfSize(w, lineHeight)
            }
    }

    fun getStyleFont(style: TemplateStyle): PDFont {
        // fontFace "serif" with fontStyle "bolditalic" gives "serifbolditalic", which maps to
        // Times Bold Italic. If both are null the key is empty, which falls to Helvetica, as does
        // any key that is unknown or differs in case.
        val key = (style.fontFace?: "") + (style.fontStyle ?: "")
        val font = when (key) {
            "mono" -> Standard14Fonts.FontName.COURIER
            "monoitalic" -> Standard14Fonts.FontName.COURIER_OBLIQUE
            "monobold" -> Standard14Fonts.FontName.COURIER_BOLD
            "monobolditalic" -> Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE
            "serif" -> Standard14Fonts.FontName.TIMES_ROMAN
            "serifitalic" -> Standard14Fonts.FontName.TIMES_ITALIC
            "serifbold" -> Standard14Fonts.FontName.TIMES_BOLD
            "serifbolditalic" -> Standard14Fonts.FontName.TIMES_BOLD_ITALIC
            "sansserif" -> Standard14Fonts.FontName.HELVETICA
            "sansserifitalic" -> Standard14Fonts.FontName.HELVETICA_OBLIQUE
            "sansserifbold" -> Standard14Fonts.FontName.HELVETICA_BOLD
            "sansserifbolditalic" -> Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE
            "sans" -> Standard14Fonts.FontName.HELVETICA
            "sansitalic" -> Standard14Fonts.FontName.HELVETICA_OBLIQUE
            "sansbold" -> Standard14Fonts.FontName.HELVETICA_BOLD
            "sansbolditalic" -> Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE
            "bold" -> Standard14Fonts.FontName.HELVETICA_BOLD
            "bolditalic"-> Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE
            "boldbold"-> Standard14Fonts.FontName.HELVETICA_BOLD
            "boldbolditalic"-> Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE
            else -> Standard14Fonts.FontName.HELVETICA
        }
        return PDType1Font(font)
    }

    override fun drawTextBox(
        calcOnly: Boolean,
        text: String,
        style: TemplateStyle,
        rect: PdfRect,
        lineBreak: Boolean
    ): PdfSize {
        val dc = drawContext
        return if (dc != null){
            val font = getStyleFont(style)
            val fontSize = fontSize(style.fontSize)
            // Falls back to black when the style color cannot be turned into an AWT color.
            val color =  dc.awtColor(color(style.color))?: java.awt.Color.BLACK
            val lines = splitLines(text)
            var TW = 0f
            var TH = 0f
            var r = rect
            val lineHeight = dc.getLineHeight(font, fontSize)
            for (s in lines) {
                // Empty lines add one line height without drawing and leave the width unchanged.
                if (s.isEmpty()) {
                    TH += lineHeight
                } else {
                    val size = drawAutoLineBreakText(dc, s, style, r, lineHeight, calcOnly, font, fontSize, color)
                    TW = if (size.width > TW) {
                        size.width
                    } else {
                        TW
                    }
                    TH += size.height
                }
                // The next rect is always derived from the original rect and the running total
                // height, so the gap does not add up across lines.
                r = r.copy(y = rect.y + TH, height = rect.height - TH)
                // stop when no room is left for another line
                if (r.height < lineHeight) {
                    break
                }
            }
            // Returns the widest line and the total height used.
            PdfSize(TW, TH)
        } else super.drawTextBox(calcOnly, text, style, rect, lineBreak)
    }
}
