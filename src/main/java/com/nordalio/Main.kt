/*
 * Opens the program's single window and builds, once inside it, the navigation controller and the
 * view model that holds the database and both handlers. The app screen then runs under the
 * Material theme with that model and controller.
 */
package com.nordalio

import androidx.compose.material.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import com.nordalio.ble.BleHandler
import com.nordalio.database.AppDatabase
import com.nordalio.database.getAppDatabase
import com.nordalio.internet.InternetHandler
import com.nordalio.model.DiagnosticModel
import com.nordalio.ui.DiagnosticApp
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.icon
import org.jetbrains.compose.resources.painterResource
import java.io.File

/**
 * Starts the program: the database in a file in the user's home folder, the handlers, the
 * navigation and the model, shown in one window.
 */
fun main() = application {
    // Closing the window ends the whole application.
    Window(onCloseRequest = ::exitApplication, title = "Nordalio", icon = painterResource(Res.drawable.icon)) {
        val navController = rememberNavController()
        // The factory runs only when no model is stored yet, so the database is opened once.
        val viewModel = viewModel {
            // The database file is nordalio.db, directly in the user.home folder.
            val file = File(System.getProperty("user.home"), "nordalio.db")
            val database = getAppDatabase(Room.databaseBuilder<AppDatabase>(name = file.absolutePath))
            DiagnosticModel(database, BleHandler(), InternetHandler(), navController)
        }
        MaterialTheme {
            DiagnosticApp(viewModel, navController)
        }
    }
}
