package com.nordalio.pdf

import kotlinx.serialization.Serializable

/**
 * Found by id: an element's style name, or its tag when it names none. Only id is required.
 */
@Serializable
data class TemplateStyle(
    val id: String,
    val margin: TemplateMargin? = null,
    val padding: TemplateMargin? = null,
    val width: String? = null,
    val height: String? = null,
    val halign: String? = null,
    val valign: String? = null,
    val fontFace: String? = null,
    val fontStyle: String? = null,
    val fontSize: String? = null,
    val color: String? = null,
    val bgcolor: String? = null,
    val bordercolor: String? = null
)
