package com.nordalio.pdf

/**
 * A generated document: its name without extension and its bytes.
 */
class PdfFile(
    val name: String,
    val data: ByteArray
)
