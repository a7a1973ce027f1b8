/*
 * Gives each threshold kind its integer code, from Begin at 1 to DevelopmentEnd at 7.
 */
package com.nordalio.data

/**
 * Codes ascend in the order of the thresholds in a diagnostic; 0 stands for the chart's start and end.
 */
enum class ThresholdType(val value: Int) {
    Begin(1),
    RegenerativeRangeEnd(2),
    BasicEnduranceStep(3),
    IndividualAnaerobicBegin(4),
    IndividualAnaerobicThreshold(5),
    IndividualAnaerobicEnd(6),
    DevelopmentEnd(7)
}
