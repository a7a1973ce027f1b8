package com.nordalio.pdf

import kotlinx.serialization.Serializable

/**
 * tag is one of Tags. value holds the text, the image name or the diagram kind; content holds the
 * children of a column or row.
 */
@Serializable
data class TemplateElement(
    val tag: String,
    val style: String? = null,
    val value: String? = null,
    val content: List<TemplateElement>? = null
)
