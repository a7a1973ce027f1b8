/*
 * value is the spelling that TemplateElement.tag holds; for most tags it differs from the constant
 * name.
 */
package com.nordalio.pdf

/**
 * Element tags as written in a template. "col" and "row" are also the ids of the built-in default
 * styles.
 */
enum class Tags(val value: String) {
    COLUMN("col"),
    ROW("row"),
    PARAGRAPH("p"),
    HEADING("h"),
    TEXT("text"),
    IMAGE("img"),
    DIAGRAM("diagram")
}
