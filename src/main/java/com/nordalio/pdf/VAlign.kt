/*
 * Vertical alignment; each constant holds its lower-case text in value.
 */
package com.nordalio.pdf

enum class VAlign(val value: String) {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom"),
    FILL("fill")
}
