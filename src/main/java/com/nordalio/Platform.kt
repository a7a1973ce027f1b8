/*
 * Supplies the desktop's answers: a fixed version, locale-aware number text, a system beep, and
 * constants for the screen and the file system.
 */
package com.nordalio

import java.awt.Toolkit
import java.text.NumberFormat

/**
 * What the program needs from the machine it runs on, here the desktop.
 */
class Platform {
    // Keep in step with the version in pom.xml.
    val versionInfo: String = "1.0"

    /**
     * Formatted in the default locale, without grouping, because parsing only swaps ',' for '.'.
     */
    fun formatAmount(value: Float, minFraction: Int, maxFraction: Int): String {
        val format = NumberFormat.getNumberInstance()
        // With grouping off, 1234.5 becomes 1234.5 or 1234,5 depending on the locale, never
        // 1,234.5.
        format.isGroupingUsed = false
        format.minimumFractionDigits = minFraction
        format.maximumFractionDigits = maxFraction
        return format.format(value)
    }

    /**
     * A desktop has no screen lock to hold off.
     */
    fun keepScreenOn(on: Boolean) {
    }

    fun hasFileSystem(): Boolean = true

    /**
     * The system beep, for a load switch and when done.
     */
    fun switchBeep(done: Boolean) {
        // done is ignored, so both cases give the same beep.
        Toolkit.getDefaultToolkit().beep()
    }
}

/**
 * Each call makes a new Platform.
 */
fun getPlatform(): Platform = Platform()
