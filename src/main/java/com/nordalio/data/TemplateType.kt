/*
 * Gives the integer codes for TemplateEntity.type: report template or image.
 */
package com.nordalio.data

enum class TemplateType(val value: Int) {
    PDF_TEMPLATE(1),
    IMAGE(2)
}
