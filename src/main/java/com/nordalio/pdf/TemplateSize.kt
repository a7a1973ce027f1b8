package com.nordalio.pdf

import kotlinx.serialization.Serializable

/**
 * Page size as lengths, for example "210mm" and "297mm".
 */
@Serializable
data class TemplateSize(
    val width: String,
    val height: String
)
