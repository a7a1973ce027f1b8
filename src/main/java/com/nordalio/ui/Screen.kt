/*
 * Lists every navigation destination, each paired with a string resource for its title. Since the
 * route of a destination is the constant's name, renaming a constant also renames its route.
 * Titles need not be unique, so code that must tell two screens apart has to compare the
 * constants, not the titles.
 */
package com.nordalio.ui

import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.account
import nordalio.composeapp.generated.resources.add_load_curve
import nordalio.composeapp.generated.resources.change_password
import nordalio.composeapp.generated.resources.diagram
import nordalio.composeapp.generated.resources.edit_data
import nordalio.composeapp.generated.resources.edit_sensor
import nordalio.composeapp.generated.resources.extend_contract
import nordalio.composeapp.generated.resources.forgot_password
import nordalio.composeapp.generated.resources.invoice
import nordalio.composeapp.generated.resources.invoices
import nordalio.composeapp.generated.resources.load_diagram
import nordalio.composeapp.generated.resources.load_levels
import nordalio.composeapp.generated.resources.log_entry
import nordalio.composeapp.generated.resources.login
import nordalio.composeapp.generated.resources.person
import nordalio.composeapp.generated.resources.persons
import nordalio.composeapp.generated.resources.ranges
import nordalio.composeapp.generated.resources.register_account
import nordalio.composeapp.generated.resources.sensors
import nordalio.composeapp.generated.resources.settings
import nordalio.composeapp.generated.resources.show_last_error
import nordalio.composeapp.generated.resources.show_logfile
import nordalio.composeapp.generated.resources.user
import org.jetbrains.compose.resources.StringResource

/**
 * The destinations of the NavHost; the route of each is its name.
 */
enum class Screen(val title: StringResource) {
    Persons(Res.string.persons),
    PersonDetail(Res.string.person),
    /**
     * EditAccount uses the same edit_data title, so the two screens have identical titles.
     */
    EditPerson(Res.string.edit_data),
    Diagram(Res.string.diagram),
    LoadDiagram(Res.string.load_diagram),
    AddLoadCurve(Res.string.add_load_curve),
    Ranges(Res.string.ranges),
    Sensors(Res.string.sensors),
    EditSensor(Res.string.edit_sensor),
    Settings(Res.string.settings),
    LoadLevels(Res.string.load_levels),
    AccountDetail(Res.string.account),
    EditAccount(Res.string.edit_data),
    Login(Res.string.login),
    LastError(Res.string.show_last_error),
    Logfile(Res.string.show_logfile),
    LogEntry(Res.string.log_entry),
    UserDetail(Res.string.user),
    /**
     * Change password and forgot password are separate destinations with their own titles,
     * although both are grouped under user.
     */
    UserChangePw(Res.string.change_password),
    UserForgotPw(Res.string.forgot_password),
    Invoices(Res.string.invoices),
    InvoiceDetail(Res.string.invoice),
    ExtendContract(Res.string.extend_contract),
    RegisterAccount(Res.string.register_account),
}
