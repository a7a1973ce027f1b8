/*
 * Serializable document model holding pages and styles; header and footer default to null, so
 * serialized input may omit them.
 */
package com.nordalio.pdf

import kotlinx.serialization.Serializable

@Serializable
data class TemplateDoc(
    val pages: List<TemplatePage>,
    val header: TemplateElement? = null,
    val footer: TemplateElement? = null,
    val styles: List<TemplateStyle>
)
