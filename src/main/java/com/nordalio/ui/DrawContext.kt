/*
 * Computes the layout of a two-axis line chart and draws it through overridable drawing hooks; the
 * base class draws nothing and measures every text as zero-sized, so a subclass supplies the real
 * rendering. drawDiagram optionally draws a legend strip first and shrinks the area by its height.
 * It then derives the top and bottom margins from text height and the left and right ruler
 * positions from measured tick labels and unit captions. Next it paints the grid, the axis ticks,
 * the zones, thresholds and load markers, and finally the curves. The ruler edges and the x-axis
 * scale are kept as state that each drawDiagram call overwrites and that callers can read
 * afterwards. In time mode x is time divided by durationUnit, in load mode it is the load value,
 * and y comes from per-unit-type scale factors.
 */
package com.nordalio.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.nordalio.data.ChartData
import com.nordalio.data.SensorType
import com.nordalio.data.UnitData
import com.nordalio.data.ZoneType
import com.nordalio.model.DiagnosticModel
import com.nordalio.model.Formatter

/**
 * Subclasses override the measure and draw hooks; settings supplies colors, strokes, unit captions
 * and zone names used by the layout code.
 */
open class DrawContext(
    val backgroundColor: Color = Color.White,
    val settings: DiagramSettings
) {
    /**
     * The four ruler edges are assigned only by drawDiagram and keep their defaults until it has
     * run once.
     */
    var leftRulerXPosition = 0f
        private set
    var rightRulerXPosition = 100f
        private set
    var topYPosition = 0f
        private set
    var bottomYPosition = 100f
        private set

    /**
     * Pixels per x-axis unit (per durationUnit of time, or per load unit), set during drawDiagram
     * and reused for every x mapping after it.
     */
    private var factorOfXAxis = 1.0f

    val factorOfTime: Float
        get() = factorOfXAxis
         

    // Base implementation measures every text as empty.
    open fun measureText(text: String): Size {
        return Size(0f, 0f)
    }

    open fun drawText(
        text: String,
        topLeft: Offset,
        color: Color? = null,
        fillBackground: Boolean = false
    ) {
    }

    open fun drawTextRotated90(
        text: String,
        topLeft: Offset,
        color: Color? = null,
        fillBackground: Boolean = false
    ) {
    }

    open fun drawLine(
        start: Offset,
        end: Offset,
        stroke: DrawLineStroke
    ) {
    }

    open fun drawRect(
        topLeft: Offset,
        size: Size,
        stroke: DrawLineStroke
    ) {
    }

    open fun drawFilledRect(topLeft: Offset, size: Size, color: Color) {
    }

    open fun drawFilledCircle(center: Offset, radius: Float, color: Color) {
    }

    open fun drawBitmap(image: ImageBitmap, topLeft: Offset, size: Size) {
    }
    

    /**
     * Maps a zone type value to its fill color; an unknown type gives null, and drawDiagram then
     * skips that zone's fill and its label.
     */
    fun getZoneColor(zoneType: Int): Color? {
        return when (zoneType) {
            ZoneType.Regenerative.value -> settings.colorZ1
            ZoneType.BasicEndurance1.value -> settings.colorZ2
            ZoneType.BasicEndurance2.value -> settings.colorZ3
            ZoneType.IndividualAnaerobicStep.value -> settings.colorZ4
            ZoneType.Development.value -> settings.colorZ5
            else -> null
        }
    }

    /**
     * Returns null for unknown zone types, which lets the zone-label code fall back to the fill
     * color.
     */
    fun getZoneTextColor(zoneType: Int): Color? {
        return when (zoneType) {
            ZoneType.Regenerative.value -> settings.colorTextZ1
            ZoneType.BasicEndurance1.value -> settings.colorTextZ2
            ZoneType.BasicEndurance2.value -> settings.colorTextZ3
            ZoneType.IndividualAnaerobicStep.value -> settings.colorTextZ4
            ZoneType.Development.value -> settings.colorTextZ5
            else -> null
        }
    }

    /**
     * Flows legend entries left to right and wraps to a new row when the next entry would pass
     * size.width. The row's first entry is never wrapped, so an over-wide entry still starts at x
     * 0. With width 100, entries 40 wide and pad 5, the first entry leaves x at 50, the second
     * fits (50+40=90) and leaves x at 100, and the third wraps. The result is the height used; it
     * is at least one textHeight even with no entries.
     */
    fun drawLegend(
        timeDiagram: Boolean,
        viewModel: DiagnosticModel,
        chart: ChartData,
        formatter: Formatter,
        textHeight: Float,
        topLeft: Offset,
        size: Size,
        pad: Float
    ): Float {
        var x = 0f
        var y = 0f
        if (timeDiagram) {
            chart.lines.forEach { line ->
                val text = line.curve.title
                val m = measureText(text)
                if (x > 0 && (x + m.width) > size.width) {
                    y += textHeight
                    x = 0f
                }
                val c = viewModel.intToColor(line.curve.color)
                drawText(text, Offset(topLeft.x + x, topLeft.y + y), c)
                x += m.width + pad + pad
            }
        } else {
            chart.loadCurves.forEach { loadCurve ->
                var text = loadCurve.title
                // An empty title falls back to the sensor type's short name; displayType prefixes
                // that name to a non-empty title.
                if (text.isEmpty()) text = formatter.getCachedSensorTypeShortName(loadCurve.type)
                else if (loadCurve.displayType) text = "${formatter.getCachedSensorTypeShortName(loadCurve.type)} $text"
                val m = measureText(text)
                if (x > 0 && (x + m.width) > size.width) {
                    y += textHeight
                    x = 0f
                }
                val c = viewModel.intToColor(loadCurve.color)
                drawText(text, Offset(topLeft.x + x, topLeft.y + y), c)
                x += m.width + pad + pad
            }
        }
        return y + textHeight
    }

    /**
     * Must run before factorOfTime and the ruler positions are meaningful to callers. Drawing
     * order matters: background, frame, legend, grid, labels, axes, zones, thresholds, load
     * markers, zone labels, then curves, so that later items paint over earlier ones.
     */
    fun drawDiagram(
        timeDiagram: Boolean,
        viewModel: DiagnosticModel,
        chart: ChartData,
        formatter: Formatter,
        origin: Offset,
        area: Size,
        pad: Float,
        drawLegend: Boolean = false,
        
        drawCurrentCircle: Boolean = false,
        drawFrame: Boolean = false, 
        drawAvg: Boolean = false,
        
    ) {
        var topLeft = origin
        var size = area
        // "999" serves as reference text: its height sizes every margin, and its width sets the
        // x-axis tick spacing and the right margin.
        val measuredText = measureText("999")
        val textHeight = measuredText.height
        
        if (settings.background != null)
          drawFilledRect(topLeft, size, settings.background)
        
        if (drawFrame) {
            drawRect(topLeft, size, settings.innerLine2Stroke)
        }
        // The legend is laid out inside the full area, and the chart then uses only the space
        // below it.
        if (drawLegend) {
            val y = drawLegend(timeDiagram, viewModel, chart, formatter, textHeight, topLeft, size, pad)
            size = Size(size.width, size.height - y)
            topLeft = Offset(topLeft.x, topLeft.y + y)
        }

        // Portrait mode writes the unit captions horizontally at the top and centers the x-axis
        // unit under the chart, which needs taller margins.
        val isPortrait = size.height > size.width

        val unitL = if (timeDiagram) chart.unitL else chart.unitLoadL
        val unitR = if (timeDiagram) chart.unitR else chart.unitLoadR       

        // With textHeight 10 and pad 4, portrait gives a top margin of 15+8=23 and a bottom margin
        // of 20+12=32, while landscape gives 4+5=9 and 10+8=18.
        val topOffsetY = if (isPortrait) (textHeight * 3) / 2 + pad * 2 else pad + textHeight / 2
        val bottomOffsetY = if (isPortrait) 2 * textHeight + pad * 3 else textHeight + pad * 2
        topYPosition = topOffsetY + topLeft.y
        bottomYPosition = (size.height - bottomOffsetY) + topLeft.y

        val unitFactors = LinkedHashMap<Int, Float>()
        val unitData = LinkedHashMap<Int, UnitData>()

        // Ruler labels are clamped to this y so the lowest ones stay above the x-axis tick labels.
        val maxYText = bottomYPosition - textHeight
        
        val rulerHeight = bottomYPosition - topYPosition

        // Both rulers share one step count, so their labels line up with the same grid lines.
        val rulerSteps = calcRulerSteps(rulerHeight, textHeight)


        //left ruler
        val ul: List<RulerPoint>
        var leftTextWidth = 0f

        // Scale factors are pixels per unit keyed by unit type value; if the left and right units
        // share a type, the right unit's entry replaces the left one.
        unitData[unitL.type.value] = unitL
        unitFactors[unitL.type.value] = rulerHeight / (unitL.maxValue - unitL.minValue)

        if (!unitL.hide) {
            ul = calcRulerPoints(formatter, unitL, rulerHeight, rulerSteps)

            ul.forEach{ u->
                val m = measureText(u.text)
                if (m.width > leftTextWidth) leftTextWidth = m.width
            }
            // The left ruler sits just right of the widest left label plus two pads; a hidden left
            // ruler keeps only a three-pad margin.
            leftRulerXPosition = topLeft.x + leftTextWidth + pad * 2
        } else {
            ul = emptyList()
            leftRulerXPosition = topLeft.x + pad * 3
        }
        //draw unit text
        if (!unitL.hide && settings.unitTextL.isNotEmpty()) {
            val m = measureText(settings.unitTextL)
            if (isPortrait) {
                drawText(settings.unitTextL, Offset(topLeft.x + pad, topLeft.y + pad))
            } else {
                // In landscape the rotated caption occupies its text height horizontally, so the
                // ruler moves right by that height plus one more pad.
                leftRulerXPosition = topLeft.x + leftTextWidth + pad * 3 + m.height
                // Adding half the caption width centers the rotated caption on the ruler's
                // vertical midpoint.
                val y = rulerHeight / 2 + m.width / 2 + topYPosition
                drawTextRotated90(settings.unitTextL, Offset(topLeft.x + pad, y))
            }
        }

        var minRightTextWidth = 0f

        val xUnit = if (timeDiagram) settings.unitTextTime else settings.unitLoadText
        
        
        if (!isPortrait) {
            val m = measureText(xUnit)
            // Reserves right-hand room for the x-axis unit, drawn in the bottom-right corner, plus
            // half a reference label for the last tick label centered on the right ruler.
            minRightTextWidth = m.width + measuredText.width / 2 
            
            drawText(xUnit,
                Offset(
                    topLeft.x + size.width - pad - m.width,
                    topLeft.y + size.height - pad - m.height
                )
            )
        }

        
        
        
        
        //right ruler
        val ur: List<RulerPoint>
        var rightTextWidth = 0f
        // This default applies when the right ruler is hidden.
        var rightOffsetX = minRightTextWidth + pad * 3

        unitData[unitR.type.value] = unitR
        unitFactors[unitR.type.value] = rulerHeight / (unitR.maxValue - unitR.minValue)
        
        if (!unitR.hide) {
            ur = calcRulerPoints(formatter, unitR, rulerHeight, rulerSteps)

            ur.forEach{ u->
                val m = measureText(u.text)
                if (m.width > rightTextWidth) rightTextWidth = m.width
            }
            // The right margin is the wider of the label width and the reserved x-unit room, plus
            // two pads.
            rightOffsetX = kotlin.math.max(rightTextWidth, minRightTextWidth) + pad * 2
        } else ur = emptyList()

        //right unit text
        if (!unitR.hide && settings.unitTextR.isNotEmpty()) {
            val m = measureText(settings.unitTextR)
            if (isPortrait) {
                drawText(settings.unitTextR,
                    Offset(topLeft.x + size.width - pad - m.width, topLeft.y + pad)
                )
            } else {
                // A rotated right caption recomputes the margin from the label width and the
                // caption height, floored at the reserved x-unit room.
                rightOffsetX = pad * 3 + rightTextWidth + m.height
                //keep room for the x-axis unit text
                if (rightOffsetX < minRightTextWidth) rightOffsetX = minRightTextWidth
                   

                val y = (bottomYPosition - topYPosition) / 2 + m.width / 2 + topYPosition
                drawTextRotated90(settings.unitTextR, Offset(topLeft.x + size.width - pad - m.height, y))
            }
        }

        //right ruler position and grid lines
        rightRulerXPosition = topLeft.x + size.width - rightOffsetX
         
        // Each step draws a main grid line at its boundary and a secondary one halfway down. With
        // a 200 px ruler and 4 steps, ls is 50, giving main lines at 0, 50, 100 and 150 and
        // secondary lines at 25, 75, 125 and 175; the bottom edge comes from the axis line drawn
        // later.
        val ls = rulerHeight / rulerSteps
        for (step in 0 until rulerSteps) {
              drawLine(
                Offset(leftRulerXPosition - pad, topYPosition + ls * step),
                Offset(rightRulerXPosition + pad, topYPosition + ls * step),
                settings.innerLineStroke)
            drawLine(
                Offset(leftRulerXPosition - pad, topYPosition + ls * step + ls  / 2),
                Offset(rightRulerXPosition + pad, topYPosition + ls * step  + ls /2),
                settings.innerLine2Stroke)
        } 
        //left ruler values
         
        if (ul.isNotEmpty()) {
            
            
            ul.forEach{ u->
                val m = measureText(u.text)
                // Label positions are offsets from the top of the ruler; each label is centered
                // vertically on its position, then clamped above maxYText.
                var y = topYPosition + u.pos - m.height / 2
                
                if (y > maxYText) y = maxYText
                // Left labels are right-aligned one pad left of the ruler.
                drawText(u.text, Offset(leftRulerXPosition - pad - m.width, y))
            }
        }
        //right ruler values
         
        if (ur.isNotEmpty())
        {
            val rt = rightRulerXPosition + pad
            ur.forEach{ u->
                 
                var y = topYPosition + u.pos - textHeight / 2
                
                if (y > maxYText) y = maxYText
                drawText(u.text, Offset(rt, y))
            }
        }

        if (isPortrait) {
            val m = measureText(xUnit)
            drawText(xUnit,
                Offset(
                    leftRulerXPosition + (rightRulerXPosition - leftRulerXPosition) / 2 - m.width / 2,
                    topLeft.y + size.height - pad - m.height
                )
            )
        }

        //time axis ruler

        if (timeDiagram) {
            // d is the chart length in display units. With duration 600 and durationUnit 60, d is
            // 10, and a 500 px wide plot gives 50 px per unit.
            val d = (chart.duration / chart.durationUnit)
            factorOfXAxis = (rightRulerXPosition - leftRulerXPosition) / d
             
            val tp = calcTimePoints(d, factorOfXAxis, rightRulerXPosition - leftRulerXPosition, measuredText.width)
            
            val ty = bottomYPosition + pad
            tp.forEach{ t->
                drawLine(Offset(leftRulerXPosition + t.pos, topYPosition), Offset(leftRulerXPosition + t.pos, topYPosition + rulerHeight),
                    settings.innerLine2Stroke)
                val m = measureText(t.text)
                drawText(t.text, Offset(leftRulerXPosition + t.pos - m.width / 2, ty))
            }
        }
        else {
            val load = chart.load
            if (load != null)
            {
                // The load axis always runs from 0 to the rounded-up maximum load found in the
                // load curves.
                val maxLoad = roundUnitStep (chart.maxLoadInCurves)
                
                factorOfXAxis = (rightRulerXPosition - leftRulerXPosition) / maxLoad
                
                // Only bike power and treadmill speed control are mapped to a SensorType for tick
                // label formatting; any other type is formatted as Unknown.
                val loadType = when(load.curve.type) {
                    SensorType.BikePower.value-> SensorType.BikePower
                    SensorType.TreadmillSpeedControl.value-> SensorType.TreadmillSpeedControl
                    else-> SensorType.Unknown
                }
                
                val unitLoad = UnitData(loadType, 0, maxLoad)
                val lp = calcLoadPoints(formatter, unitLoad, rightRulerXPosition - leftRulerXPosition, 10)
                
                val ty = bottomYPosition + pad
                lp.forEach{ l->
                    drawLine(Offset(leftRulerXPosition + l.pos, topYPosition), Offset(leftRulerXPosition + l.pos, topYPosition + rulerHeight),
                        settings.innerLine2Stroke)
                    val m = measureText(l.text)
                    drawText(l.text, Offset(leftRulerXPosition + l.pos - m.width / 2, ty))
                } 
            }
        }
        // The left and right axis lines start one pad above the plot top; the bottom axis closes
        // the grid's last line.
        drawLine(Offset(leftRulerXPosition, topYPosition - pad), Offset(leftRulerXPosition, bottomYPosition), settings.rulerStroke)
        
        drawLine(Offset(rightRulerXPosition, topYPosition - pad), Offset(rightRulerXPosition, bottomYPosition), settings.rulerStroke)
        
        drawLine(Offset(leftRulerXPosition, bottomYPosition), Offset(rightRulerXPosition, bottomYPosition), settings.rulerStroke)

        
        //current position on the time axis
        val currentDurationDec = viewModel.currentDurationDec
        // currentX is an offset from the left ruler, clamped to the chart duration; without a
        // positive current position it falls back to pad. With 50 px per unit, durationUnit 60 and
        // currentDurationDec 120, it is 100.
        val currentX = if (currentDurationDec > 0) {
            if (currentDurationDec <= chart.duration)
                factorOfXAxis * currentDurationDec / chart.durationUnit
            else
                factorOfXAxis * chart.duration / chart.durationUnit
        }
        else pad

        if (timeDiagram)  {
            // Zone fills come before thresholds and curves so that those lines remain visible on
            // top.
            chart.zones.forEach { zone ->
                val xStart = factorOfXAxis * zone.startTime / chart.durationUnit + leftRulerXPosition
                val xEnd = factorOfXAxis * zone.endTime / chart.durationUnit + leftRulerXPosition
                val zoneColor =  getZoneColor(zone.type)
                if (zoneColor != null) {
                    drawFilledRect(
                        Offset(xStart, topYPosition),
                        Size(xEnd - xStart, bottomYPosition - topYPosition),
                        zoneColor
                    )
                }
            }
            
             
            // Thresholds are drawn only for times within (0, duration].
            chart.thresholds.forEach { threshold ->
                if (threshold.time > 0 && threshold.time <= chart.duration) {
                    val x = factorOfXAxis * threshold.time / chart.durationUnit + leftRulerXPosition
                     
                    drawLine(Offset(x, topYPosition), Offset(x, bottomYPosition), settings.thresholdStroke)
                }
            }
            
            //draw Load line
            if (chart.load != null)
            {
            
                val loadType = chart.load.curve.type
                val loadLineColor = viewModel.intToColor(chart.load.curve.color)
                
                // The load marker stroke keeps loadStroke's other properties and takes the load
                // curve's color.
                val loadPaintColor = settings.loadStroke.copy(color = loadLineColor) 
                chart.load.values.forEach { point ->
                    
                    val x = factorOfXAxis * point.time / chart.durationUnit + leftRulerXPosition
                    // Load points that map outside the ruler span are skipped.
                    if (x < leftRulerXPosition || x > rightRulerXPosition) return@forEach
                    // A value of zero or below is labeled with loadCollapseText instead of a
                    // formatted value.
                    val mText = if (point.value <= 0) settings.loadCollapseText else formatter.getCachedSensorValueText(loadType, point.value, false)
                    val m = measureText(mText)
                    drawTextRotated90(mText, Offset(x, topYPosition + pad + m.width), loadLineColor, true)
                    drawLine(
                        Offset(x, topYPosition),
                        Offset(x, bottomYPosition),
                        loadPaintColor
                    )
                }
            }
            
            //draw zones text
            var zTextX = 0f
            // Zone labels are drawn rotated along the bottom. zTextX keeps each label at least one
            // text height plus a pad right of the previous one: with pad 4 and textHeight 12, a
            // zone starting at 100 puts its label at 104 and sets zTextX to 120, so a zone
            // starting at 110 has its label pushed to 120.
            chart.zones.forEach { zone->
                val xStart = factorOfXAxis * zone.startTime / chart.durationUnit + leftRulerXPosition
                
                val zoneColor =  getZoneTextColor(zone.type) ?:  getZoneColor(zone.type) 
                
                  if (zoneColor != null) {
                    // Zone types without a configured name are labeled "?".
                    val mText = settings.zoneNames[zone.type] ?: "?"
                    val y = bottomYPosition - pad
                    val x = kotlin.math.max(xStart + pad, zTextX)
                    drawTextRotated90(mText, Offset(x, y), zoneColor, true)
                    zTextX = x + textHeight + pad
                }
            }
        }
        
         

        if (timeDiagram) {
            chart.lines.forEach { line->
                val f = unitFactors[line.curve.type] 
                val unit = unitData[line.curve.type]
                
                val lineColor = viewModel.intToColor(line.curve.color)
                
                if (f != null && unit != null) {
                    
                    val paint = settings.lineStroke.copy(color = lineColor)
                    // The current-value dot is drawn only when enabled and the value is positive
                    // and within the unit's range.
                    if (drawCurrentCircle && line.currentValue > 0 && line.currentValue >= unit.minValue && line.currentValue <= unit.maxValue) {
                        // y is flipped so that minValue lies on the bottom axis. With rulerHeight
                        // 200, min 0, factor 2 and value 25, y is top+150.
                        val y = rulerHeight - f * (line.currentValue - unit.minValue) + topYPosition
                        drawFilledCircle(Offset(leftRulerXPosition + currentX, y), pad,  lineColor)
                    }
                    var p1: Offset? = null
                    
                    // A non-positive value resets p1, so the polyline breaks there instead of
                    // connecting across the gap.
                    line.values.forEach { point->
                        
                        if (point.value <= 0)
                            p1 = null
                        else {
                            
                            val x = factorOfXAxis * point.time / chart.durationUnit + leftRulerXPosition
                            val y = rulerHeight - f * (point.value - unit.minValue) + topYPosition
                            val p2 = Offset(x, y)
                            p1?.let { drawLine(it, p2, paint) }
                            
                            p1 = p2
                        }
                    }
                }
            }
            
             
            // Moving averages use the same mapping and gap rules, drawn at half alpha.
            if (drawAvg) {
                chart.movingAvgLines.forEach { line ->
                    val f = unitFactors[line.curve.type]
                    val unit = unitData[line.curve.type]
                    val lineColor = viewModel.intToColor(line.curve.color).copy(alpha = 0.5f)
                    
                    if (f != null && unit != null) {
                        val paint = settings.lineStroke.copy(color = lineColor)
                        var p1: Offset? = null
                        line.values.forEach{ point->
                            
                            if (point.value <= 0)
                                p1 = null
                            else {
                                
                                val x =
                                    factorOfXAxis * point.time / chart.durationUnit + leftRulerXPosition
                                val y = rulerHeight - f * (point.value - unit.minValue) + topYPosition
                                val p2 = Offset(x, y)
                                p1?.let { drawLine(it, p2, paint) }
                                
                                p1 = p2
                            }
                        }
                    }
                }
            }
        }
        else {
            
            chart.loadCurves.forEach { loadCurve->
                
                val f = unitFactors[loadCurve.type]
                val unit = unitData[loadCurve.type]
                
                val lineColor = viewModel.intToColor(loadCurve.color)
                
                if (f != null && unit != null) {
                    val paint = settings.lineStroke.copy(color = lineColor)
                    var p1: Offset? = null
                    
                    loadCurve.values.forEach{ point->
                        
                        if (point.value <= 0) {
                            p1 = null
                        }
                        else {
                            
                            // In load mode x comes directly from the point's load; durationUnit is
                            // not applied.
                            val x = factorOfXAxis * point.load + leftRulerXPosition
                            val y = rulerHeight - f * (point.value - unit.minValue) + topYPosition
                            val p2 = Offset(x, y)
                            p1?.let { drawLine(it, p2, paint) }
                            
                            p1 = p2
                        }
                    }
                }
            }
        }
        
    }
}
