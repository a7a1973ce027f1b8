/*
 * Supplies Compose with a remembered desktop PDF generator built from the model's diagram
 * settings, refreshing its placeholder cache on every recomposition.
 */
package com.nordalio.pdf

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.nordalio.model.DiagnosticModel

@Composable
fun rememberPdfGenerator(viewModel: DiagnosticModel): PdfGenerator {
    val settings = viewModel.getDiagramSettings(false)
    viewModel.initPlaceholderCache()
    return remember { PdfGeneratorDesktop(settings) }
}
