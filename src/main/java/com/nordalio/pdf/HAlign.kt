/*
 * Horizontal alignment; each constant holds its lower-case text in value.
 */
package com.nordalio.pdf

enum class HAlign(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    FILL("fill")
}
