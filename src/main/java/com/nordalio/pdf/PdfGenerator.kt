/*
 * Lays out the pages of a template document (optional header, optional footer and content) as
 * nested rectangles and draws each element into a drawing context. Placeholders written as
 * "{{...}}" are filled from the diagnostic model. generatePdf stores the model, chart and
 * template, resets the counters, runs startPage, renderPage and finishPage once per page, and then
 * calls output. Every element is handled twice: calculateElementSize measures it, and
 * renderElement draws it at the rectangle the parent column or row assigned. Columns stack their
 * children vertically and rows place them side by side; the align and shift helpers share out the
 * space that is left over. In this base class nothing is drawn and the output is empty, because
 * getPdfDrawContext returns null, drawTextBox measures nothing and output writes no bytes, so
 * subclasses override these hooks.
 */
package com.nordalio.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.nordalio.platform
import com.nordalio.data.ChartData
import com.nordalio.data.SensorType
import com.nordalio.data.ThresholdType
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import com.nordalio.database.ThresholdEntity
import com.nordalio.model.DiagnosticModel
import com.nordalio.model.FormatterIso
import com.nordalio.ui.DiagramSettings
import com.nordalio.ui.DrawContext
import com.nordalio.ui.DrawLineStroke
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * settings supplies the fallback logo for loadImage and is the settings object that
 * replacePlaceholder passes on.
 */
open class PdfGenerator(val settings: DiagramSettings) {
    /**
     * viewModel, chart and templateDoc are null until generatePdf assigns them; while viewModel is
     * null, every placeholder resolves to "".
     */
    var viewModel: DiagnosticModel? = null
    var chart: ChartData? = null
    var templateDoc: TemplateDoc? = null

    /**
     * Used for any tag other than column or row when no template style matches; its margin of "5"
     * has no unit suffix, so targetUnit reads it as 5 target units on every side.
     */
    var defaultStyle = TemplateStyle("", margin = TemplateMargin(all = "5"))
    /**
     * With no width and a height of 100%, a row without its own style is measured to the full
     * height of the rectangle its parent passes in. renderColumn then clips that height to the
     * space that remains.
     */
    var defaultRowStyle = TemplateStyle("row", height = "100%")
    /**
     * Has no alignment set, so a column falls back to HAlign.FILL horizontally and VAlign.TOP
     * vertically.
     */
    var defaultColStyle = TemplateStyle("col")

    /**
     * Cache filled by getImage; only successful loads are stored, so a name that fails to load is
     * tried again on every lookup.
     */
    val images = mutableMapOf<String, ImageBitmap>()

    /**
     * Incremented in startPage and read by the {{pagenumber}} placeholder, so the text measured
     * and drawn on a page shows that page's number.
     */
    var pageNumber: Int = 0
    /**
     * Counts the pages started, in step with pageNumber; both are reset in initDocument.
     */
    var totalPages: Int = 0

    /**
     * Returned by fontSize when a style gives no font size.
     */
    var defaultFontSize = 12f

    open suspend fun generatePdf(
        model: DiagnosticModel,
        currentChart: ChartData,
        template: TemplateDoc,
        name: String
    ) : PdfFile {
        viewModel = model
        chart = currentChart
        templateDoc = template

        // Has to run before the page loop so that the page numbers start at 1 again for each
        // document.
        initDocument()
        for (page in template.pages) {
            // startPage returns the page rectangle with the page margin removed; renderPage lays
            // the whole page out inside it, and finishPage closes the page before the next one
            // begins.
            val rect = startPage(page)
            renderPage(page, rect)
            finishPage()
        }
        return output(name)
    }

    /**
     * Every drawing and text method checks this for null, so with the base implementation text
     * measures as 0 by 0 and nothing is drawn.
     */
    open fun getPdfDrawContext() : DrawContext? {
        return null
    }

    /**
     * An empty name and "mfd" always resolve to settings.defaultLogo; "logo" asks the model first
     * and falls back to the default logo; any other name comes only from the model and may be
     * null.
     */
    suspend fun loadImage(name: String): ImageBitmap? {
        return when (name) {
            "" -> settings.defaultLogo
            "logo" -> viewModel?.loadImage(name) ?: settings.defaultLogo
            "mfd" -> settings.defaultLogo
            else -> viewModel?.loadImage(name)
        }
    }

    /**
     * Returns a cached bitmap when there is one; otherwise it loads the image through loadImage
     * and stores the result only if it is not null.
     */
    suspend fun getImage(name: String?): ImageBitmap? {
        if (name == null) {
            return null
        }
        val img = images[name]
        if (img != null) {
            return img
        }
        val loaded = loadImage(name)
        if (loaded != null) {
            images[name] = loaded
        }
        return loaded
    }

    /**
     * Removes the margin from the rectangle, e.g. (0, 0, 100, 50) with left 5, right 5, top 2 and
     * bottom 3 becomes (5, 2, 90, 45); the result is not clamped, so margins wider than the
     * rectangle give a negative width.
     */
    fun getInner(rect: PdfRect, margin: PdfMargin): PdfRect {
        return PdfRect(
            x = rect.x + margin.left,
            y = rect.y + margin.top,
            width = rect.width - margin.left - margin.right,
            height = rect.height - margin.top - margin.bottom
        )
    }

    /**
     * The reverse of getInner applied to a size: adds the margins back on, so a content size is
     * turned into the outer size of the element.
     */
    fun getOuter(size: PdfSize, margin: PdfMargin) : PdfSize {
        return PdfSize(
            width = size.width + margin.left + margin.right,
            height = size.height + margin.top + margin.bottom
        )
    }

    /**
     * A page-level header or footer takes precedence over the one defined for the whole document.
     * Example: a page 800 high with a header 50 and a footer 30 puts the header at 0 to 50, the
     * footer at 770 to 800 and the content at 50 with height 720.
     */
    suspend fun renderPage(page: TemplatePage, rect: PdfRect) {
        // The page border is drawn around the page rectangle inside the page margin, and only when
        // bordercolor parses to a color.
        color(page.bordercolor)?.let {
            getPdfDrawContext()?.drawRect(Offset(rect.x, rect.y), Size(rect.width, rect.height), DrawLineStroke(1f, it))
        }

        var rp = rect
        val header = page.header ?: templateDoc?.header
        val footer = page.footer ?: templateDoc?.footer
        if (header != null) {
            val size = calculateElementSize(header, rect, rect)
            val hr = rect.copy(height = size.height)
            renderElement(header, hr)
            rp = rp.copy(
                y = rect.y + size.height,
                height = rect.height - size.height
            )
        }
        if (footer != null) {
            // The footer is measured against the space left below the header, but its percentages
            // resolve against the full page rectangle, and it is anchored to the bottom edge of
            // the full rectangle.
            val size = calculateElementSize(footer, rp, rect)
            val fr = rect.copy(
                y = rect.y + rect.height - size.height,
                height = size.height
            )
            renderElement(footer, fr)
            rp = rp.copy(height = rp.height - size.height)
        }
        // The page content is laid out as one column with defaultColStyle: every child is
        // stretched to the full width and the children stack from the top.
        renderColumn(rp, defaultColStyle, page.content)
    }

    /**
     * Stacks the children vertically, giving each one the space still left below the ones before
     * it. The result is the widest child and the sum of the unclipped heights, so the height can
     * exceed rect.height when the last child overflows.
     */
    suspend fun calculateColumnSize(rect: PdfRect, style: TemplateStyle, children: List<TemplateElement>) : PdfSize {
        var py = 0f
        var maxWidth = 0f
        for (child in children) {
            val childRect = PdfRect(
                x = rect.x,
                y = rect.y + py,
                width = rect.width,
                height = rect.height - py
            )
            val size = calculateElementSize(child, childRect, rect)
            val elementHeight = min(size.height, rect.height - py)
            // Reached when no vertical space is left or a child measures zero height; the children
            // after it are not measured.
            if (elementHeight <= 0) {
                // Platz aufgebraucht
                break
            }
            // py grows by the full measured height rather than the clipped one, so after an
            // overflow the loop ends at the next check.
            py += size.height
            if (size.width > maxWidth) {
                maxWidth = size.width
            }
            if (py > rect.height) {
                // Platz aufgebraucht
                break
            }
        }

        return PdfSize(width = maxWidth, height = py)
    }

    /**
     * First pass: each child's height is clipped to the space left, and the rectangles are
     * collected in order. Second pass: the children are drawn into the aligned rectangles;
     * children that got no position are not drawn.
     */
    suspend fun renderColumn(rect: PdfRect, style: TemplateStyle, children: List<TemplateElement>) {
        // Zuerst Layout-Positionen ermitteln
        val positions = mutableListOf<PdfRect>()
        var py = 0f
        for (child in children) {
            val childRect = PdfRect(
                x = rect.x,
                y = rect.y + py,
                width = rect.width,
                height = rect.height - py
            )
            val size = calculateElementSize(child, childRect, rect)
            val renderHeight = min(size.height, rect.height - py)
            if (renderHeight <= 0) {
                // Platz aufgebraucht
                break
            }
            positions.add(PdfRect(x = rect.x, y = py + rect.y, width = size.width, height = renderHeight))
            py += size.height
            if (py > rect.height) {
                // Platz ist bereits aufgebraucht
                break
            }
        }

        // alignHorizontal places each child within the column width on its own, while
        // shiftVertical moves or stretches the children as a group to use up the leftover height.
        var aligned = alignHorizontal(style.halign ?: HAlign.FILL.value, positions, rect.width)
        aligned = shiftVertical(style.valign ?: VAlign.TOP.value, aligned, rect.height)

        var index = 0
        for (child in children) {
            // positions can be shorter than children because of the breaks above; drawing stops at
            // the first child that has no rectangle.
            val childRect = aligned.getOrNull(index++) ?: break
            renderElement(child, childRect)
        }
    }

    /**
     * Places the children left to right, each clipped to the width still left, and tracks the
     * tallest child. The row always reports the full rect.width.
     */
    suspend fun calculateRowSize(rect: PdfRect, style: TemplateStyle, children: List<TemplateElement>) : PdfSize {
        val positions = mutableListOf<PdfRect>()
        var px = 0f
        var maxHeight = 0f
        for (child in children) {
            val childRect = PdfRect(
                x = rect.x + px,
                y = rect.y,
                width = rect.width - px,
                height = rect.height
            )
            val size = calculateElementSize(child, childRect, rect)
            val elementWidth = min(size.width, rect.width - px)
            if (elementWidth <= 0) {
                // Platz aufgebraucht
                break
            }
            positions.add(PdfRect(x = rect.x + px, y = rect.y, width = elementWidth, height = size.height))
            px += elementWidth
            if (size.height > maxHeight) {
                maxHeight = size.height
            }
            if (px > rect.width) {
                // Platz aufgebraucht
                break
            }
        }

        if ((style.halign ?: HAlign.FILL.value) != HAlign.FILL.value) {
            // Für andere als FILL ist nur der belegte Platz relevant
            return PdfSize(width = rect.width, height = maxHeight)
        }

        // Für FILL muss die Höhe abhängig vom Shift-Ergebnis geändert werden
        var aligned = shiftHorizontal(style.halign ?: HAlign.FILL.value, positions, rect.width)
        // With FILL, shiftHorizontal widens every child, and a wider child such as wrapped text
        // can become shorter, so the height is measured again from the widened rectangles.
        maxHeight = 0f
        var index = 0
        for (child in children) {
            val childRect = aligned.getOrNull(index++) ?: break
            // Measures each child at its widened rectangle, in the same order as positions.
            val size = calculateElementSize(child, childRect, rect)
            if (size.height > maxHeight) {
                maxHeight = size.height
            }
        }

        return PdfSize(width = rect.width, height = maxHeight)
    }

    /**
     * Same two-pass scheme as renderColumn, applied along the horizontal axis: collect the clipped
     * widths, align, then draw each child into its rectangle by index.
     */
    suspend fun renderRow(rect: PdfRect, style: TemplateStyle, children: List<TemplateElement>) {
        // Zuerst Layout-Positionen ermitteln
        val positions = mutableListOf<PdfRect>()
        var px = 0f
        for (child in children) {
            val childRect = PdfRect(
                x = rect.x + px,
                y = rect.y,
                width = rect.width - px,
                height = rect.height
            )
            val size = calculateElementSize(child, childRect, rect)
            val renderWidth = min(size.width, rect.width - px)
            if (renderWidth <= 0) {
                // Platz aufgebraucht
                break
            }
            positions.add(PdfRect(x = rect.x + px, y = rect.y, width = renderWidth, height = size.height))
            px += size.width
            // Stops once the accumulated width reaches the row width, so a child that would start
            // exactly at the right edge is never positioned.
            if (px >= rect.width) {
                // Platz ist bereits aufgebraucht
                break
            }
        }

        // The defaults differ from those of a column: VAlign.FILL gives every child the full row
        // height, and HAlign.FILL spreads the leftover width across the children.
        var aligned = alignVertical(style.valign ?: VAlign.FILL.value, positions, rect.height)
        aligned = shiftHorizontal(style.halign ?: HAlign.FILL.value, aligned, rect.width)

        var index = 0
        for (child in children) {
            val childRect = aligned.getOrNull(index++) ?: break
            renderElement(child, childRect)
        }
    }

    /**
     * Aligns each rectangle on its own within a band of the given height, starting from the
     * rectangle's own y. Example: BOTTOM with y 10, height 20 and a band of 100 gives y 90. A
     * value that matches none of the branches returns an empty list.
     */
    fun alignVertical(valign: String, positions: List<PdfRect>, height: Float) : List<PdfRect> {
        if (valign == VAlign.TOP.value) {
            return positions
        }

        val aligned = ArrayList<PdfRect>()
        when (valign) {
            VAlign.FILL.value -> positions.forEach { aligned.add(it.copy(height = height)) }
            VAlign.BOTTOM.value -> positions.forEach { aligned.add(it.copy(y = it.y + height - it.height)) }
            VAlign.CENTER.value -> positions.forEach { aligned.add(it.copy(y = it.y + (height - it.height) / 2)) }
        }
        return aligned
    }

    /**
     * Moves the rectangles as a group. shift is the free width, for example a width of 300 with
     * items of 100 and 80 gives 120. With FILL each item gets 60 more and is placed right after
     * the previous one, giving 160 at x and 140 at x + 160. RIGHT moves every item by 120 and
     * CENTER by 60. A negative shift shrinks the items or moves them left.
     */
    fun shiftHorizontal(halign: String, positions: List<PdfRect>, width: Float) : List<PdfRect> {
        if (halign == HAlign.LEFT.value) {
            return positions
        }

        val wTotal = positions.fold(0f) { agg, i -> agg + i.width }
        val shift = width - wTotal
        if (shift == 0f) {
            return positions
        }

        val aligned = ArrayList<PdfRect>()
        when (halign) {
            HAlign.FILL.value -> {
                // For an empty list this is a float division by zero, which gives Infinity instead
                // of throwing; forEach then adds nothing.
                val shiftWidth = shift / positions.size
                // Catches the float rounding left over after the equal split and gives it to the
                // first item only, because remainingWidth is set to 0 after that item.
                var remainingWidth = shift - (shiftWidth * positions.size)
                var lastItem: PdfRect? = null
                positions.forEach {
                    var shiftItem = it.copy(width = it.width + shiftWidth + remainingWidth)
                    if (lastItem != null) {
                        // Items after the first are placed end to end; the first keeps its
                        // original x.
                        shiftItem = shiftItem.copy(x = lastItem!!.x + lastItem!!.width)
                    }
                    aligned.add(shiftItem)
                    lastItem = shiftItem
                    remainingWidth = 0f
                }
            }
            HAlign.RIGHT.value -> positions.forEach { aligned.add(it.copy(x = it.x + shift)) }
            HAlign.CENTER.value -> positions.forEach { aligned.add(it.copy(x = it.x + shift / 2)) }
        }
        return aligned
    }

    /**
     * Aligns each rectangle within the full width, starting from its own x. Example: RIGHT with x
     * 0, width 80 and a total width of 200 gives x 120; FILL sets each width to 200. A value that
     * matches none of the branches returns an empty list.
     */
    fun alignHorizontal(halign: String, positions: List<PdfRect>, width: Float) : List<PdfRect> {
        if (halign == HAlign.LEFT.value) {
            return positions
        }

        val aligned = ArrayList<PdfRect>()
        when (halign) {
            HAlign.FILL.value -> positions.forEach { aligned.add(it.copy(width = width)) }
            HAlign.RIGHT.value -> positions.forEach { aligned.add(it.copy(x = it.x + width - it.width)) }
            HAlign.CENTER.value -> positions.forEach { aligned.add(it.copy(x = it.x + (width - it.width) / 2)) }
        }
        return aligned
    }

    /**
     * The vertical counterpart of shiftHorizontal. Example: a height of 300 with items of 100 and
     * 80 gives a shift of 120. With FILL the items become 160 and 140 high and are stacked end to
     * end; BOTTOM moves every item down by 120 and CENTER by 60.
     */
    fun shiftVertical(valign: String, positions: List<PdfRect>, height: Float) : List<PdfRect> {
        if (valign == VAlign.TOP.value) {
            return positions
        }

        val hTotal = positions.fold(0f) { agg, i -> agg + i.height }
        val shift = height - hTotal
        if (shift == 0f) {
            return positions
        }

        val aligned = ArrayList<PdfRect>()
        when (valign) {
            VAlign.FILL.value -> {
                val shiftHeight = shift / positions.size
                var remainingHeight = shift - (shiftHeight * positions.size)
                var lastItem: PdfRect? = null
                positions.forEach {
                    var shiftItem = it.copy(height = it.height + shiftHeight + remainingHeight)
                    if (lastItem != null) {
                        shiftItem = shiftItem.copy(y = lastItem!!.y + lastItem!!.height)
                    }
                    aligned.add(shiftItem)
                    lastItem = shiftItem
                    remainingHeight = 0f
                }
            }
            VAlign.BOTTOM.value -> positions.forEach { aligned.add(it.copy(y = it.y + shift)) }
            VAlign.CENTER.value -> positions.forEach { aligned.add(it.copy(y = it.y + shift / 2)) }
        }
        return aligned
    }

    /**
     * Returns the first template style whose id equals name. Callers pass element.style or, when
     * that is null, the tag, so a style whose id equals a tag name acts as the default for that
     * tag. Without a match, the style is chosen by tag.
     */
    fun getStyle(name: String, tag: String) : TemplateStyle {
        for (s in templateDoc?.styles ?: emptyList()) {
            if (s.id == name) {
                return s
            }
        }
        return when (tag) {
            Tags.COLUMN.value -> defaultColStyle
            Tags.ROW.value -> defaultRowStyle
            else -> defaultStyle
        }
    }

    /**
     * Copies the text and replaces each "{{key}}" with replacePlaceholder(key). Example: "Hi
     * {{person.firstname}}!" becomes "Hi " + the first name + "!". Placeholders are not nested.
     */
    fun replacePlaceholders(text: String) : String {
        var start = 0
        val result = StringBuilder()
        var pos = text.indexOf("{{")
        while (pos >= 0) {
            result.append(text.substring(start, pos))
            // If no closing "}}" follows, start stays at the "{{", so the unclosed tail is copied
            // as it is; "a {{b" stays "a {{b".
            start = pos
            val end = text.indexOf("}}", pos + 2)
            if (end < 0) {
                break
            }
            start = end + 2
            val place = text.substring(pos + 2, end)
            result.append(replacePlaceholder(place))
            pos = text.indexOf("{{", start)
        }

        if (start < text.length) {
            result.append(text.substring(start))
        }
        return result.toString()
    }

    /**
     * "pagenumber" is resolved here because it depends on the generator's page counter; every
     * other key goes to the prefix dispatcher with the constructor settings.
     */
    fun replacePlaceholder(placeholder: String): String {
        if (placeholder == "pagenumber") {
            return pageNumber.toString()
        }
        return replacePlaceholder(placeholder, settings)
    }

    /**
     * Returns "" when there is no model or calculateBMI returns null; otherwise the value
     * formatted by platform.formatAmount.
     */
    fun getBMIText(person: PersonEntity): String {
        val bmi = viewModel?.calculateBMI(person)
        return if (bmi == null) "" else platform.formatAmount(bmi, 0, 1)
    }

    /**
     * Each substring length equals the length of its prefix, so "person.dob" passes on "dob". A
     * key with an unknown prefix resolves to "".
     */
    fun replacePlaceholder(placeholder: String, settings: DiagramSettings): String {
        if (placeholder.startsWith("person.")) {
            return replacePersonPlaceholder(placeholder.substring(7), settings)
        } else if (placeholder.startsWith("account.")) {
            return replaceAccountPlaceholder(placeholder.substring(8))
        } else if (placeholder.startsWith("diagnostic.")) {
            return replaceDiagnosticPlaceholder(placeholder.substring(11), settings)
        }
        return ""
    }

    fun replacePersonPlaceholder(placeholder: String, settings: DiagramSettings): String {
        // Returns "" when there is no current person. The formatter falls back to a new
        // FormatterIso when the model provides none.
        val person = viewModel?.currentPerson ?: return ""
        val formatter = viewModel?.formatter ?: FormatterIso()
        return when (placeholder) {
            "fullname" -> formatter.formatPersonName(person)
            "firstname" -> person.firstname
            "surname" -> person.surname
            "dob" -> formatter.formatDate(person.dob)
            "gender" -> formatter.getCachedGenderText(person.gender)
            "height_with_unit" -> formatter.getCachedPersonHeightText(person.height)
            "height" -> formatter.formatPersonHeight(person.height)
            "height_unit" -> formatter.getCachedPersonHeightUnit()
            "weight_with_unit" -> formatter.getCachedPersonWeightText(person.weight)
            "weight" -> formatter.formatPersonWeight(person.weight)
            "weight_unit" -> formatter.getCachedPersonWeightUnit()
            "bmi" -> getBMIText(person)
            else -> ""
        }
    }

    /**
     * The trailing elvis turns a null account field into "" as well as an unknown key; without an
     * account the result is "".
     */
    fun replaceAccountPlaceholder(placeholder: String): String {
        val account = viewModel?.account ?: return ""
        return when (placeholder) {
            "name" -> account.name
            "address" -> account.address
            "phone" -> account.phone
            "email" -> account.email
            "homepage" -> account.homepage
            else -> ""
        } ?: ""
    }

    /**
     * Uses the model's chart, not the generator's chart field. The load keys keep their separator,
     * so "firstload_with_unit" passes on "_with_unit". The threshold keys skip one separator
     * character, so "th_min.load" passes on "load". A threshold key without a separator and a
     * suffix is shorter than the substring start, and substring then throws.
     */
    fun replaceDiagnosticPlaceholder(placeholder: String, settings: DiagramSettings): String {
        val formatter = viewModel?.formatter ?: FormatterIso()
        val chart = viewModel?.chart ?: return ""
        if (placeholder.startsWith("firstload")) {
            return replaceLoadPlaceholder(placeholder.substring(9), viewModel?.getFirstLoad(chart))
        } else if (placeholder.startsWith("lastload")) {
            return replaceLoadPlaceholder(placeholder.substring(8), viewModel?.getLastLoad(chart))
        } else if (placeholder.startsWith("th_min")) {
            return replaceThresholdPlaceholder(placeholder.substring(7), viewModel?.getThreshold(chart, ThresholdType.Begin))
        } else if (placeholder.startsWith("th_reg")) {
            return replaceThresholdPlaceholder(placeholder.substring(7), viewModel?.getThreshold(chart, ThresholdType.RegenerativeRangeEnd))
        } else if (placeholder.startsWith("th_gla")) {
            return replaceThresholdPlaceholder(placeholder.substring(7), viewModel?.getThreshold(chart, ThresholdType.BasicEnduranceStep))
        } else if (placeholder.startsWith("th_ian_begin")) {
            return replaceThresholdPlaceholder(placeholder.substring(13), viewModel?.getThreshold(chart, ThresholdType.IndividualAnaerobicBegin))
        } else if (placeholder.startsWith("th_ians")) {
            return replaceThresholdPlaceholder(placeholder.substring(8), viewModel?.getThreshold(chart, ThresholdType.IndividualAnaerobicThreshold))
        } else if (placeholder.startsWith("th_ian_end")) {
            return replaceThresholdPlaceholder(placeholder.substring(11), viewModel?.getThreshold(chart, ThresholdType.IndividualAnaerobicEnd))
        } else if (placeholder.startsWith("th_max")) {
            return replaceThresholdPlaceholder(placeholder.substring(7), viewModel?.getThreshold(chart, ThresholdType.DevelopmentEnd))
        }
        return when (placeholder) {
            "date" -> formatter.formatDate(chart.diagnostic.creation)
            "time" -> formatter.formatTime(chart.diagnostic.creation)
            "datetime" -> formatter.formatDateTime(chart.diagnostic.creation)
            "type" -> formatter.getCachedDiagnosticTypeText(chart.diagnostic.type)
            "load_unit" -> formatter.getCachedSensorValueUnit(viewModel?.currentLoadType ?: SensorType.Unknown.value)
            "load_unitname" -> formatter.getCachedSensorTypeName(viewModel?.currentLoadType ?: SensorType.Unknown.value)
            "loadstep" -> {
                // This return leaves the whole function, so the placeholder resolves to "" when
                // the model has no load step for the chart.
                val loadStep = viewModel?.getLoadStep(chart) ?: return ""
                formatter.formatSensorValue(viewModel?.currentLoadType ?: SensorType.Unknown.value, loadStep, false)
            }
            "loadstep_with_unit" -> {
                val loadStep = viewModel?.getLoadStep(chart) ?: return ""
                formatter.getCachedSensorValueText(viewModel?.currentLoadType ?: SensorType.Unknown.value, loadStep, true)
            }

            else -> ""
        }
    }

    /**
     * The suffix "" belongs to a bare "firstload" or "lastload"; the other suffixes choose the
     * unit alone or the value with its unit or extra text. A missing point gives "".
     */
    fun replaceLoadPlaceholder(placeholder: String, point: PointEntity?): String {
        if (point == null) {
            return ""
        }
        val formatter = viewModel?.formatter ?: FormatterIso()
        return when (placeholder) {
            "_unit" -> formatter.getCachedSensorValueUnit(viewModel?.currentLoadType ?: SensorType.Unknown.value)
            "_with_unit" -> formatter.getCachedSensorValueText(viewModel?.currentLoadType ?: SensorType.Unknown.value, point.value, true)
            "_with_extra" -> formatter.getCachedSensorValueTextWithExtra(viewModel?.currentLoadType ?: SensorType.Unknown.value, point.value, true)
            "" -> formatter.formatSensorValue(viewModel?.currentLoadType ?: SensorType.Unknown.value, point.value, true)
            else -> ""
        }
    }

    /**
     * A missing threshold gives ""; the suffix chooses between the load value and the heart rate,
     * either plain or with its unit.
     */
    fun replaceThresholdPlaceholder(placeholder: String, threshold: ThresholdEntity?): String {
        if (threshold == null) {
            return ""
        }
        val formatter = viewModel?.formatter ?: FormatterIso()
        return when (placeholder) {
            "load" -> formatter.formatSensorValue(viewModel?.currentLoadType ?: SensorType.Unknown.value, threshold.loadvalue, true)
            "load_with_unit" -> formatter.getCachedSensorValueText(viewModel?.currentLoadType ?: SensorType.Unknown.value, threshold.loadvalue, true)
            "load_with_extra" -> formatter.getCachedSensorValueTextWithExtra(viewModel?.currentLoadType ?: SensorType.Unknown.value, threshold.loadvalue, true)
            "heartrate" -> formatter.formatHeartRate(threshold.heartrate)
            "heartrate_with_unit" -> formatter.getCachedHeartRateText(threshold.heartrate)
            else -> ""
        }
    }

    /**
     * Percentages in the margin, width and height resolve against parentSize, not against the
     * rectangle still left. Example: a parent of 200 by 100 with width "50%" and margin "5", and
     * content measured at 100 by 20: the width is 100, the content box is 100 by 20, and adding
     * the margins gives 110 by 30.
     */
    suspend fun calculateElementSize(element: TemplateElement, rect: PdfRect, parentSize: PdfRect): PdfSize {
        val style = getStyle(element.style ?: element.tag, element.tag)
        val margin = targetMargin(style.margin, parentSize)
        var rm = getInner(rect, margin)
        val width = width(style.width, parentSize.width)
        val height = height(style.height, parentSize.height)

        // When both dimensions are fixed, the content is not measured and the padding is not
        // applied; the fixed size is the box inside the margin.
        var size = if (width > 0 && height > 0) {
            PdfSize(width, height)
        } else {
            if (width > 0) {
                rm = rm.copy(width = width)
            }
            if (height > 0) {
                rm = rm.copy(height = height)
            }

            // Padding percentages resolve against the content box, after any fixed width or height
            // has replaced that dimension.
            val padding = targetMargin(style.padding, rm)
            rm = getInner(rm, padding)

            val size = when (element.tag) {
                Tags.COLUMN.value -> calculateColumnSize(rm, style, element.content ?: emptyList())
                Tags.ROW.value -> calculateRowSize(rm, style, element.content ?: emptyList())
                Tags.PARAGRAPH.value -> calculateParagraphSize(element, style, rm)
                Tags.HEADING.value -> calculateHeadingSize(element, style, rm)
                Tags.TEXT.value -> calculateTextSize(element, style, rm)
                Tags.IMAGE.value -> calculateImageSize(element, style, rm)
                Tags.DIAGRAM.value -> calculateDiagramSize(element, style, rm)
                else -> PdfSize(width, height)
            }

            var paddedSize = getOuter(size, padding)
            if (width > 0) {
                paddedSize = paddedSize.copy(width = width)
            }
            if (height > 0) {
                paddedSize = paddedSize.copy(height = height)
            }
            paddedSize
        }

        // The margin is added last, and each dimension is then clamped to the parent, so a child
        // never reports more than its parent rectangle.
        size = getOuter(size, margin)
        if (size.width > parentSize.width) {
            size = size.copy(width = parentSize.width)
        }
        if (size.height > parentSize.height) {
            size = size.copy(height = parentSize.height)
        }

        return size
    }

    /**
     * Here the margin resolves against the rectangle the parent assigned rather than against the
     * parent's rectangle used while measuring, so a percentage margin can come out differently in
     * the two passes.
     */
    suspend fun renderElement(element: TemplateElement, rect: PdfRect) {
        val style = getStyle(element.style ?: element.tag, element.tag)
        val margin = targetMargin(style.margin, rect)
        val rm = getInner(rect, margin)
        // The background fills the box inside the margin, padding included, and is drawn before
        // the content; the border is drawn after the content, so it lies on top.
        renderBackground(style, rm)
        val padding = targetMargin(style.padding, rm)
        val ri = getInner(rm, padding)

        when (element.tag) {
            Tags.COLUMN.value -> renderColumn(ri, style, element.content ?: emptyList())
            Tags.ROW.value -> renderRow(ri, style, element.content ?: emptyList())
            Tags.PARAGRAPH.value -> renderParagraph(element, style, ri)
            Tags.HEADING.value -> renderHeading(element, style, ri)
            Tags.TEXT.value -> renderText(element, style, ri)
            Tags.IMAGE.value -> renderImage(element, style, ri)
            Tags.DIAGRAM.value -> renderDiagram(element, style, ri)
        }

        renderBorder(style, rm)
    }

    /**
     * In the base class a diagram is square: it takes its side from the width when that is
     * positive, otherwise from the height. Example: a width of 300 gives 300 by 300.
     */
    open fun calculateDiagramSize(element: TemplateElement, style: TemplateStyle, rect: PdfRect): PdfSize {
        if (rect.width > 0) {
            return PdfSize(rect.width, rect.width)
        }
        if (rect.height > 0) {
            return PdfSize(rect.height, rect.height)
        }
        return PdfSize(rect.width, rect.height)
    }

    /**
     * Draws nothing unless a draw context, a model and the generator's chart are all present. An
     * element value of exactly "load" passes false as the first argument to drawDiagram; any other
     * value, null included, passes true.
     */
    open fun renderDiagram(element: TemplateElement, style: TemplateStyle, rect: PdfRect) {
        val c = getPdfDrawContext()
        val model = viewModel
        val diagnostic = chart
        if (c != null && model != null && diagnostic != null) {
            val time = element.value != "load"
            val formatter = model.formatter
            c.drawDiagram(time, model, diagnostic, formatter, Offset(rect.x, rect.y), Size(rect.width, rect.height), 2f, true, false, true)
        }
    }

    /**
     * Paragraph, text and heading are measured and drawn the same way in the base class, always
     * with line breaks; a missing value measures as 0 by 0 and draws nothing.
     */
    open fun calculateParagraphSize(element: TemplateElement, style: TemplateStyle, rect: PdfRect): PdfSize {
        return if (element.value != null) calculateTextSize(element.value, style, rect, true) else PdfSize(0f, 0f)
    }

    open fun renderParagraph(element: TemplateElement, style: TemplateStyle, rect: PdfRect) {
        if (element.value != null) {
            renderText(element.value, style, rect, true)
        }
    }

    open fun calculateTextSize(element: TemplateElement, style: TemplateStyle, rect: PdfRect): PdfSize {
        return if (element.value != null) calculateTextSize(element.value, style, rect, true) else PdfSize(0f, 0f)
    }

    open fun renderText(element: TemplateElement, style: TemplateStyle, rect: PdfRect) {
        if (element.value != null) {
            renderText(element.value, style, rect, true)
        }
    }

    open fun calculateHeadingSize(element: TemplateElement, style: TemplateStyle, rect: PdfRect): PdfSize {
        return if (element.value != null) calculateTextSize(element.value, style, rect, true) else PdfSize(0f, 0f)
    }

    open fun renderHeading(element: TemplateElement, style: TemplateStyle, rect: PdfRect) {
        if (element.value != null) {
            renderText(element.value, style, rect, true)
        }
    }

    /**
     * The aspect ratio is width over height, with the height floored at 1. Example: a 400 by 200
     * pixel image in a width of 150 measures 150 by 75. The pixel size is used only when neither
     * dimension is positive. An image that does not load is treated as a square.
     */
    open suspend fun calculateImageSize(element: TemplateElement, style: TemplateStyle, rect: PdfRect): PdfSize {
        val image = getImage(element.value)
        if (image != null) {
            val imageRatio = image.width.toFloat() / max(image.height, 1)
            return if (rect.width > 0) {
                // Feste Breite, Höhe abhängig vom Bild
                PdfSize(rect.width, rect.width / imageRatio)
            } else if (rect.height > 0) {
                // Feste Höhe, Breite abhängig vom Bild
                PdfSize(rect.height * imageRatio, rect.height)
            } else {
                // Dynamisch basierend auf Pixeldaten
                PdfSize(pixelToTarget(image.width), pixelToTarget(image.height))
            }
        } else {
            if (rect.width > 0) {
                return PdfSize(rect.width, rect.width)
            }
            if (rect.height > 0) {
                return PdfSize(rect.height, rect.height)
            }
        }
        return PdfSize(0f, 0f)
    }

    /**
     * Fits the image inside the rectangle and keeps its aspect ratio. Example: a 200 by 200
     * rectangle with a 400 by 200 image gives a height of 100; with valign null or CENTER the
     * image is drawn at y + 50 with height 100. FILL stretches the image to the whole rectangle.
     */
    open suspend fun renderImage(element: TemplateElement, style: TemplateStyle, rect: PdfRect) {
        val image = getImage(element.value)
        if (image != null) {
            var ri = rect
            val imageRatio = image.width.toFloat() / max(image.height, 1)
            val height = ri.width / imageRatio
            if (height < ri.height) {
                // Vertikal anpassen
                when (style.valign) {
                    VAlign.TOP.value -> ri = ri.copy(height = height)
                    VAlign.BOTTOM.value -> ri = ri.copy(y = ri.y + ri.height - height, height = height)
                    VAlign.FILL.value -> {}
                    else -> ri = ri.copy(y = ri.y + (ri.height - height) / 2, height = height)
                }
            } else if (height > ri.height) {
                // Horizontal anpassen
                val width = ri.height * imageRatio
                when (style.halign) {
                    HAlign.LEFT.value -> ri = ri.copy(width = width)
                    HAlign.RIGHT.value -> ri = ri.copy(x = ri.x + ri.width - width, width = width)
                    HAlign.FILL.value -> {}
                    else -> ri = ri.copy(x = ri.x + (ri.width - width) / 2, width = width)
                }
            }
            renderBitmap(image, style, ri)
        }
    }

    /**
     * Placeholders are replaced before measuring, so the measured text is the same text that
     * renderText draws. Without a draw context the size is 0 by 0.
     */
    open fun calculateTextSize(text: String, style: TemplateStyle, rect: PdfRect, lineBreak: Boolean): PdfSize {
        val c = getPdfDrawContext()
        if (c != null) {
            return drawTextBox(true, replacePlaceholders(text), style, rect, lineBreak)
        }
        return PdfSize(0f, 0f)
    }

    open fun renderText(text: String, style: TemplateStyle, rect: PdfRect, lineBreak: Boolean) {
        val c = getPdfDrawContext()
        if (c != null) {
            drawTextBox(false, replacePlaceholders(text), style, rect, lineBreak)
        }
    }

    open fun renderBitmap(image: ImageBitmap, style: TemplateStyle, rect: PdfRect) {
        val c = getPdfDrawContext()
        if (c != null) {
            c.drawBitmap(image, Offset(rect.x, rect.y), Size(rect.width, rect.height))
        }
    }

    /**
     * calcOnly true means the text is only measured and the box it needs is returned; false draws
     * it. The base class returns 0 by 0 in both cases.
     */
    open fun drawTextBox(calcOnly: Boolean, text: String, style: TemplateStyle, rect: PdfRect, lineBreak: Boolean): PdfSize {
        return PdfSize(0f, 0f)
    }

    /**
     * Splits only on "\n", so a "\r" stays at the end of a line; an empty text gives one empty
     * line.
     */
    fun splitLines(text: String) : List<String> {
        return text.split("\n")
    }

    open fun renderBackground(style: TemplateStyle, rect: PdfRect) {
        val c = getPdfDrawContext()
        if (c != null) {
            val color = color(style.bgcolor)
            if (color != null) {
                c.drawFilledRect(Offset(rect.x, rect.y), Size(rect.width, rect.height), color)
            }
        }
    }

    open fun renderBorder(style: TemplateStyle, rect: PdfRect) {
        val c = getPdfDrawContext()
        if (c != null) {
            val color = color(style.bordercolor)
            if (color != null) {
                c.drawRect(Offset(rect.x, rect.y), Size(rect.width, rect.height), DrawLineStroke(1f, color))
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun color(color: String?) : Color? {
        return if (color != null && color.isNotEmpty()) {
            if (color.startsWith("0x")) {
                val hex = color.substring(2)
                var long = hex.hexToLong()
                if (hex.length <= 6) {
                    // Keine Alpha-Angabe, also voll opak
                    long = long or 0xff000000
                }
                Color(long)
            } else {
                var long = color.toLong()
                if (long and 0xff000000 == 0L) {
                    // Keine Alpha-Angabe, also voll opak
                    long = long or 0xff000000
                }
                Color(long)
            }
        } else {
            // Keine Farbe
            null
        }
    }

    /**
     * 0 means "not set", and callers treat only values above 0 as fixed. "50%" of 800 gives 400,
     * and "150%" is clamped to 800. Absolute values go through targetUnit and are clamped to the
     * base in the same way.
     */
    fun height(height: String?, baseHeight: Float) : Float {
        return when {
            height == null || height.isEmpty() -> 0f
            height.endsWith("%") -> min((height.substring(0, height.length - 1).toFloat() / 100.0 * baseHeight).toFloat(), baseHeight)
            else -> min(targetUnit(height), baseHeight)
        }
    }

    /**
     * Works like height, along the horizontal axis: "25%" of 400 gives 100.
     */
    fun width(width: String?, baseWidth: Float) : Float {
        return when {
            width == null || width.isEmpty() -> 0f
            width.endsWith("%") -> min((width.substring(0, width.length - 1).toFloat() / 100.0 * baseWidth).toFloat(), baseWidth)
            else -> min(targetUnit(width), baseWidth)
        }
    }

    /**
     * Each side uses its own value when it is set and falls back to all otherwise. Left and right
     * resolve against the width, top and bottom against the height, so "10%" on a 200 by 100 base
     * gives 20 left and right and 10 top and bottom.
     */
    fun targetMargin(margin: TemplateMargin?, base: PdfRect) : PdfMargin {
        val all = margin?.all
        return PdfMargin(
            left = width(margin?.left ?: all, base.width),
            top = height(margin?.top ?: all, base.height),
            right = width(margin?.right ?: all, base.width),
            bottom = height(margin?.bottom ?: all, base.height)
        )
    }

    /**
     * "mm" and a trailing double quote convert millimetres and inches; any other text is read as
     * target units directly. Example: "210mm" gives about 595.28. A percentage or any other suffix
     * is not handled here and throws.
     */
    fun targetUnit(pos: String) : Float {
        return when {
            pos.endsWith("mm") -> mmToTarget(pos.substring(0, pos.length - 2).toFloat())
            pos.endsWith("\"") -> inchToTarget(pos.substring(0, pos.length - 1).toFloat())
            else -> pos.toFloat()
        }
    }

    /**
     * No unit suffixes are accepted here; the value is read as a plain number.
     */
    fun fontSize(pos: String?) : Float {
        return when {
            pos == null -> defaultFontSize
            else -> pos.toFloat()
        }
    }

    /**
     * 72 target units per inch at 25.4 mm per inch, so 25.4 mm gives 72.
     */
    fun mmToTarget(mm: Float) : Float {
        return (mm / 25.4 * 72).toFloat()
    }

    fun inchToTarget(inch: Float) : Float {
        return inch * 72
    }

    /**
     * The base class maps one pixel to one target unit; subclasses may scale it.
     */
    open fun pixelToTarget(pixel: Int): Float {
        return pixel.toFloat()
    }

    open fun initDocument() {
        pageNumber = 0
        totalPages = 0
    }

    /**
     * The page size is resolved with targetUnit, and the page margin resolves against the full
     * page. Example: "210mm" with a margin of "10mm" gives x about 28.35 and a width of about
     * 538.58.
     */
    open fun startPage(page: TemplatePage) : PdfRect {
        ++pageNumber
        ++totalPages
        val pageRect = PdfRect(
            x = 0f,
            y = 0f,
            width = targetUnit(page.pageSize.width),
            height = targetUnit(page.pageSize.height)
        )
        val margin = targetMargin(page.margin, pageRect)
        return getInner(pageRect, margin)
    }

    open fun finishPage() {
    }

    /**
     * The base class produces a file with the given name and no bytes.
     */
    open fun output(name: String): PdfFile {
        return PdfFile(name, byteArrayOf())
    }

    @Throws(IOException::class)
    open suspend fun sharePdf(pdf: PdfFile) {
    }
}
