/*
 * Kinds of diagnostic, each tied to an integer from 0 to 2.
 */
package com.nordalio.data

enum class DiagnosticType(val value: Int) {
    UNDEFINED(0),
    ERGOMETER(1),
    TREADMILL(2)
}
