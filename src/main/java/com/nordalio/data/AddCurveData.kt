/*
 * Holds the curve search text and the matching person and diagnostic items.
 */
package com.nordalio.data

data class AddCurveData(
    val items: List<AddCurveItem> = listOf(),
    val text: String = ""
)
