/*
 * Describes an action the UI offers: a label resource, optional text and icon, an enabled flag and
 * a callback.
 */
package com.nordalio.data

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

data class ActionData(
    val textRes: StringResource,
    val text: String? = null,
    val icon: ImageVector? = null,
    val enabled: Boolean = true,
    val action: () -> Unit
)
