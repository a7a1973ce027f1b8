/*
 * Computes the labels and positions for a chart's axes: a vertical value ruler, a horizontal load
 * axis and a time axis. calcRulerSteps picks the step count that calcRulerPoints and
 * calcLoadPoints use. calcTimePoints sizes its step with roundUnitStep.
 */
package com.nordalio.ui

import com.nordalio.data.UnitData
import com.nordalio.model.Formatter

/**
 * Fits one label per 2.5 text heights, then snaps down to 100, 50, 10 or 5. For example, height
 * 300 and textHeight 10 give 12, which becomes 10 steps.
 */
fun calcRulerSteps(height: Float, textHeight: Float) : Int {
    val maxSteps: Int = (height / (textHeight * 2.5)).toInt()
    return when {
        maxSteps > 100 -> 100
        maxSteps > 50 -> 50
        maxSteps > 10 -> 10
        maxSteps > 5 ->  5
        else -> maxSteps
    }
}

/**
 * Positions are measured from the top, so minValue lands at height and maxValue at 0.
 */
fun calcRulerPoints(formatter: Formatter, unit: UnitData, height: Float, steps: Int) : List<RulerPoint> {
    if (steps==0) { return emptyList()}
    val range = unit.maxValue - unit.minValue
    if (range <= 0) { return emptyList()}
    val unitFactor: Float = height / range
    val unitStep: Float = range.toFloat() / steps
    val points = mutableListOf<RulerPoint>()
    var u: Float = unit.minValue.toFloat()
    var p: Float = 0.0f
    // For example, with min 0, max 100 and 10 steps, this yields 11 labels at 0, 10, …, 100.
    while (u <= unit.maxValue) {
        val text = formatter.formatSensorValue(unit.type.value, u.toInt())
        points.add( RulerPoint(text, height - unitFactor * p) )
        u += unitStep
        p += unitStep
    }
    return points
}

/**
 * Mirrors calcRulerPoints, but x grows from 0 at minValue to width at maxValue.
 */
fun calcLoadPoints(formatter: Formatter, unit: UnitData, width: Float, steps: Int) : List<RulerPoint> {
    if (steps==0) { return emptyList()}
    val range = unit.maxValue - unit.minValue
    if (range <= 0) { return emptyList()}
    val unitFactor: Float = width / range
    val unitStep: Float = range.toFloat() / steps
    val points = mutableListOf<RulerPoint>()
    var u: Float = unit.minValue.toFloat()
    var p: Float = 0.0f
    while (u <= unit.maxValue) {
        val text = formatter.formatSensorValue(unit.type.value, u.toInt())
        points.add( RulerPoint(text, unitFactor * p) )
        u += unitStep
        p += unitStep
    }
    return points
}

fun calcTimePoints(duration : Int, factorOfTime : Float, width: Float,  textWidth: Float) : List<RulerPoint> {
    val result: MutableList<RulerPoint> = mutableListOf()
    // Reserves twice textWidth per label. For example, width 400 and textWidth 20 give 10 labels;
    // a duration of 95 then gives unitOfTime 9 and a step of 10.
    val labels = (width / (textWidth * 2)).toInt()
    if (labels == 0) {
        return emptyList()
    }
    val unitOfTime = (duration / labels).coerceAtLeast(1)
    //round up to a readable step size
    val step  = roundUnitStep(unitOfTime)

    // Labels run from 0 up to duration inclusive, so the example above places them at 0 through
    // 90.
    for (time in 0..duration step step) {
        val x: Float = time * factorOfTime
        result.add(RulerPoint(time.toString(), x))
    }
    return result
}

/**
 * Rounds up to a readable size: 730 becomes 800, 1201 becomes 1500 and 7 becomes 10.
 */
fun roundUnitStep(step: Int): Int {
    return when (step) {
        in Int.MIN_VALUE..1 -> return 1

        in 1001..Int.MAX_VALUE -> {
            (((step - 1) / 500) + 1) * 500
        }
        in 501..1000 -> {
            (((step - 1) / 100) + 1) * 100
        }
        in 101..500 -> {
            (((step - 1) / 50) + 1) * 50
        }
        in 51..100 -> {
            (((step - 1) / 10) + 1) * 10
        }
        in 21..50 -> {
            50
        }
        in 11..20 -> {
            20
        }
        in 6..10 -> {
            10
        }
        in 2..5 -> {
            5
        }
        else -> step
    }
}
