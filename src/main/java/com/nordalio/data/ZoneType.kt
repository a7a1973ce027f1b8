/*
 * Gives the integer codes for zones, from Regenerative at 1 to Development at 5.
 */
package com.nordalio.data

enum class ZoneType(val value: Int) {
    Regenerative(1),
    BasicEndurance1(2),
    BasicEndurance2(3),
    IndividualAnaerobicStep(4),
    Development(5)
}
