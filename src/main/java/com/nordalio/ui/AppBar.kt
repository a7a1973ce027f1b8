/*
 * Draws the top app bar for the current screen, taking its title, whether it has an overflow menu,
 * and that menu's entries from the DiagnosticModel. The back arrow appears only when the caller
 * passes canNavigateBack. The menu's open state lives in the model rather than in Compose state,
 * so the toggle button and the dismiss callback both go through expandMenu.
 */
package com.nordalio.ui

import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset
import com.nordalio.model.DiagnosticModel

@Composable
fun AppBar(
    viewModel: DiagnosticModel,
    currentScreen: Screen,
    canNavigateBack: Boolean,
    navigateUp: () -> Unit,
    modifier: Modifier = Modifier
) {
    val currentTitle = viewModel.getScreenTitle(currentScreen)

    TopAppBar(
        title = { Text(currentTitle) },
        modifier = modifier,
        navigationIcon = {
            if (canNavigateBack) {
                IconButton(onClick = navigateUp) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        },
        actions = {
            if (viewModel.hasScreenActions(currentScreen))
            {
                // The lambda reads isMenuExpanded at click time, not at composition, so each tap
                // flips the current state. Keying remember on viewModel keeps the same lambda
                // across recompositions until the model instance changes.
                val expandMenu = remember(viewModel) { { viewModel.expandMenu(!viewModel.isMenuExpanded()) } }

                IconButton(onClick = expandMenu) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                val screenActions = viewModel.getScreenActions(currentScreen)
                val menuExpanded = viewModel.isMenuExpanded()
                // Dismissal, such as a tap outside the menu, always closes the menu rather than
                // toggling it.
                val collapseMenu = remember(viewModel) { { viewModel.expandMenu(false) } }

                // Shifted upwards so the menu overlaps the app bar
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = collapseMenu,
                    offset = DpOffset(0.dp, (-36).dp)
                ) {
                    // Entries appear in the order getScreenActions returns them, one TopMenuItem
                    // each.
                    for (action in screenActions) {
                        TopMenuItem(
                            action.textRes,
                            action.text,
                            action.icon,
                            action.enabled,
                            action.action
                        )
                    }
                }
            }
        }
    )
}
