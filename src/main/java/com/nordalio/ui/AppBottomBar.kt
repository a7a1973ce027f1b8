/*
 * Draws three navigation items through one helper; each item compares itself with currentScreen
 * for the highlight and navigates by the screen's name.
 */
package com.nordalio.ui

import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.sensors
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource

/**
 * Persons, Sensors and Settings. While a measurement runs, no item can be chosen.
 */
@Composable
fun AppBottomBar(
    currentScreen: Screen,
    navController: NavHostController,
    measureRunning: Boolean
) {
    BottomNavigation {
        BottomBarItem(Screen.Persons, Icons.Filled.Person, currentScreen, navController, measureRunning)
        BottomBarItem(Screen.Sensors, vectorResource(Res.drawable.sensors), currentScreen, navController, measureRunning)
        BottomBarItem(Screen.Settings, Icons.Filled.Settings, currentScreen, navController, measureRunning)
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.BottomBarItem(
    screen: Screen,
    icon: ImageVector,
    currentScreen: Screen,
    navController: NavHostController,
    measureRunning: Boolean
) {
    // The title serves both as the label and as the icon's content description.
    val title = stringResource(screen.title)
    BottomNavigationItem(
        selected = currentScreen == screen,
        onClick = {
            navController.navigate(screen.name) {
                popUpTo(Screen.Persons.name)
                launchSingleTop = true
            }
        },
        icon = { Icon(icon, contentDescription = title) },
        label = { Text(title) },
        enabled = !measureRunning
    )
}
