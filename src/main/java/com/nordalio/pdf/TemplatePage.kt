/*
 * Holds one page's size, optional margin, border color, header, footer and its content elements.
 */
package com.nordalio.pdf

import kotlinx.serialization.Serializable

/**
 * When decoding, the fields with null defaults may be left out, but pageSize and content must be
 * present.
 */
@Serializable
data class TemplatePage(
    val pageSize: TemplateSize,
    val margin: TemplateMargin? = null,
    val bordercolor: String? = null,
    val header: TemplateElement? = null,
    val footer: TemplateElement? = null,
    val content: List<TemplateElement>
)
