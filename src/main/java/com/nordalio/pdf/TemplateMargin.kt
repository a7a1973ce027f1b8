package com.nordalio.pdf

import kotlinx.serialization.Serializable

/**
 * Each side that is not given falls back to all.
 */
@Serializable
data class TemplateMargin(
    val all: String? = null,
    val left: String? = null,
    val top: String? = null,
    val right: String? = null,
    val bottom: String? = null
)
