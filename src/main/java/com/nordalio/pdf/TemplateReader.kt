/*
 * readTemplate loads a bundled resource and hands its bytes to buildTemplate, which decodes them
 * as UTF-8 and parses.
 */
package com.nordalio.pdf

import kotlinx.serialization.json.Json
import nordalio.composeapp.generated.resources.Res

/**
 * Reads a report template: a bundled file of the compose resources, or the bytes of a stored
 * template. Both are JSON of a TemplateDoc.
 */
class TemplateReader {
    /**
     * Extra keys are skipped and lenient syntax is accepted.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun readTemplate(path: String): TemplateDoc {
        return buildTemplate(Res.readBytes(path))
    }

    fun buildTemplate(bytes: ByteArray): TemplateDoc {
        return json.decodeFromString<TemplateDoc>(bytes.decodeToString())
    }
}
