/*
 * Builds the app shell: a Scaffold with a top and bottom bar around a NavHost that maps each
 * Screen enum name to its screen composable, with every screen sharing one DiagnosticModel. The
 * route of the current back stack entry is turned back into a Screen so both bars know which
 * screen is showing. The model's measureRunning flag is passed to both bars, and the top bar
 * offers back navigation only while no measurement runs. On the diagram screen the system back
 * press goes to the model instead of popping the stack.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.nordalio.model.DiagnosticModel

@Composable
fun DiagnosticApp(
    viewModel: DiagnosticModel,
    navController: NavHostController
) {
    val backStackEntry by navController.currentBackStackEntryAsState()
    // valueOf throws if the route is not a Screen name, but every route registered below is one.
    // Before any entry exists the null route falls back to Persons, which is also the start
    // destination.
    val currentScreen = Screen.valueOf(
        backStackEntry?.destination?.route ?: Screen.Persons.name
    )

    // Observer for measure running state
    val state = viewModel.state.value
    val measureRunning = state.measureRunning

    // canNavigateBack needs both a previous entry and no running measurement, so on Diagram during
    // a measurement it is false even with screens behind it.
    Scaffold(
        topBar = {
            AppBar(
                viewModel = viewModel,
                currentScreen = currentScreen,
                canNavigateBack = navController.previousBackStackEntry != null && !measureRunning,
                navigateUp = { navController.navigateUp() }
            )
        },
        bottomBar = {
            AppBottomBar(
                currentScreen = currentScreen,
                navController = navController,
                measureRunning = measureRunning
            )
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Persons.name,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Routes are the plain enum names, matching startDestination and the valueOf lookup
            // above, so a Screen added without an entry here cannot be navigated to.
            composable(Screen.Persons.name) { PersonsScreen(viewModel) }
            composable(Screen.PersonDetail.name) { PersonDetailScreen(viewModel) }
            composable(Screen.EditPerson.name) { EditPersonScreen(viewModel) }
            composable(Screen.Diagram.name) {
                DiagramScreen(viewModel)
                // Because it is enabled unconditionally, system back on Diagram always calls
                // onDiagnosticBackHandler and never pops the stack directly, while the top bar's
                // up action still calls navigateUp.
                BackHandler(true) { viewModel.onDiagnosticBackHandler() }
            }
            composable(Screen.LoadDiagram.name) { LoadDiagramScreen(viewModel) }
            composable(Screen.AddLoadCurve.name) { AddLoadCurveScreen(viewModel) }
            composable(Screen.Ranges.name) { RangesScreen(viewModel) }
            composable(Screen.Sensors.name) { SensorsScreen(viewModel) }
            composable(Screen.EditSensor.name) { EditSensorScreen(viewModel) }
            composable(Screen.Settings.name) { SettingsScreen(viewModel) }
            composable(Screen.LoadLevels.name) { LoadLevelsScreen(viewModel) }
            composable(Screen.AccountDetail.name) { AccountDetailScreen(viewModel) }
            composable(Screen.EditAccount.name) { EditAccountScreen(viewModel) }
            composable(Screen.Login.name) { LoginScreen(viewModel) }
            composable(Screen.LastError.name) { ErrorScreen(viewModel) }
            composable(Screen.Logfile.name) { LoggingScreen(viewModel) }
            composable(Screen.LogEntry.name) { LogEntryScreen(viewModel) }
            composable(Screen.UserDetail.name) { UserDetailScreen(viewModel) }
            composable(Screen.UserChangePw.name) { UserChangePwScreen(viewModel) }
            composable(Screen.UserForgotPw.name) { UserForgotPwScreen(viewModel) }
            composable(Screen.Invoices.name) { InvoicesScreen(viewModel) }
            composable(Screen.InvoiceDetail.name) { InvoiceDetailScreen(viewModel) }
            composable(Screen.ExtendContract.name) { ExtendContractScreen(viewModel) }
            // Each route is an exact, distinct name, so the order of these entries does not change
            // which screen a route opens.
            composable(Screen.RegisterAccount.name) { RegisterAccountScreen(viewModel) }
        }
    }
}
