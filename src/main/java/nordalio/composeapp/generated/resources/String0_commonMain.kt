/*
 * Registers each UI string as a lazily created StringResource extension on Res.string, all
 * pointing into one strings file under the shared generated-resources prefix. Each ResourceItem
 * names a byte offset and size, and the Compose resources library reads that slice only when the
 * text is requested, so nothing is loaded here. Ranges ascend without overlap, and each ends one
 * byte before the next begins, so resizing any entry moves every later offset. The id repeats the
 * key with a string: prefix.
 */
package nordalio.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Repeats the prefix hard-coded in Res.readBytes and Res.getUri, so changing only one of them
 * would send string items to a different directory from other resource reads.
 */
private const val MD: String = "composeResources/nordalio.composeapp.generated.resources/"

/**
 * Built by lazy on first access and cached afterwards; covers bytes 0 to 26, and byte 27 lies
 * outside every range.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.account: StringResource by lazy {
  // The single ResourceItem has empty qualifiers, so it is the only candidate whatever the locale
  // or configuration.
  StringResource("string:account", "account", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 27),
  ))
}

/**
 * Bytes 28 to 90, 63 long; byte 91 is left uncovered before the next range.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.account_expired: StringResource by lazy {
  StringResource("string:account_expired", "account_expired", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28, 63),
  ))
}

/**
 * Bytes 92 to 199, 108 long; byte 200 sits between this and 201.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.account_expired_no_measuring: StringResource by lazy {
  StringResource("string:account_expired_no_measuring", "account_expired_no_measuring", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92, 108),
  ))
}

/**
 * Bytes 201 to 268, 68 long; byte 269 separates it from the next.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.account_expires_soon: StringResource by lazy {
  StringResource("string:account_expires_soon", "account_expires_soon", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 201, 68),
  ))
}

/**
 * Bytes 270 to 342, 73 long; the next range starts at 344.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.account_expiry_mising: StringResource by lazy {
  StringResource("string:account_expiry_mising", "account_expiry_mising", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 270, 73),
  ))
}

/**
 * Bytes 344 to 385, 42 long; byte 386 belongs to no entry.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.add_load_curve: StringResource by lazy {
  StringResource("string:add_load_curve", "add_load_curve", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 344, 42),
  ))
}

/**
 * Bytes 387 to 447, 61 long; next begins at 449 after one gap byte.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ask_remove_diagnostic: StringResource by lazy {
  StringResource("string:ask_remove_diagnostic", "ask_remove_diagnostic", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 387, 61),
  ))
}

/**
 * Bytes 449 to 533, 85 long; byte 534 is the gap.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ask_remove_person: StringResource by lazy {
  StringResource("string:ask_remove_person", "ask_remove_person", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 449, 85),
  ))
}

/**
 * Bytes 535 to 606, 72 long; byte 607 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ask_stop_measure: StringResource by lazy {
  StringResource("string:ask_stop_measure", "ask_stop_measure", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 535, 72),
  ))
}

/**
 * Bytes 608 to 644, 37 long; the next range opens at 646.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.basic_endurance1_shortcut: StringResource by lazy {
  StringResource("string:basic_endurance1_shortcut", "basic_endurance1_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 608, 37),
  ))
}

/**
 * Bytes 646 to 682, same 37-byte length as the previous entry; gap at 683.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.basic_endurance2_shortcut: StringResource by lazy {
  StringResource("string:basic_endurance2_shortcut", "basic_endurance2_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 646, 37),
  ))
}

/**
 * Bytes 684 to 719, 36 long; byte 720 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.basic_endurance_shortcut: StringResource by lazy {
  StringResource("string:basic_endurance_shortcut", "basic_endurance_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 684, 36),
  ))
}

/**
 * Bytes 721 to 776, 56 long; next starts at 778.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.basic_endurance_step: StringResource by lazy {
  StringResource("string:basic_endurance_step", "basic_endurance_step", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 721, 56),
  ))
}

/**
 * Bytes 778 to 809, 32 long; byte 810 is the gap.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.bike_cadence: StringResource by lazy {
  StringResource("string:bike_cadence", "bike_cadence", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 778, 32),
  ))
}

/**
 * Bytes 811 to 836, 26 long; byte 837 lies outside every range.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.bike_power: StringResource by lazy {
  StringResource("string:bike_power", "bike_power", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 811, 26),
  ))
}

/**
 * Bytes 838 to 885, 48 long; next range opens at 887.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ble_scan: StringResource by lazy {
  StringResource("string:ble_scan", "ble_scan", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 838, 48),
  ))
}

/**
 * Bytes 887 to 908, 22 long; byte 909 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.cancel: StringResource by lazy {
  StringResource("string:cancel", "cancel", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 887, 22),
  ))
}

/**
 * Bytes 910 to 940, 31 long; gap byte 941.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.centimeter_shortcut: StringResource by lazy {
  StringResource("string:centimeter_shortcut", "centimeter_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 910, 31),
  ))
}

/**
 * Bytes 942 to 1021, 80 long; next starts at 1023.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.change_current_test_type: StringResource by lazy {
  StringResource("string:change_current_test_type", "change_current_test_type", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 942, 80),
  ))
}

/**
 * Bytes 1023 to 1065, 43 long; byte 1066 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.change_password: StringResource by lazy {
  StringResource("string:change_password", "change_password", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1023, 43),
  ))
}

/**
 * Bytes 1067 to 1094, 28 long; gap at 1095.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.clear_button: StringResource by lazy {
  StringResource("string:clear_button", "clear_button", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1067, 28),
  ))
}

/**
 * Bytes 1096 to 1123, 28 long; next begins at 1125.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.close_dialog: StringResource by lazy {
  StringResource("string:close_dialog", "close_dialog", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1096, 28),
  ))
}

/**
 * Bytes 1125 to 1176, 52 long; byte 1177 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.compare_curves_added: StringResource by lazy {
  StringResource("string:compare_curves_added", "compare_curves_added", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1125, 52),
  ))
}

/**
 * Bytes 1178 to 1217, 40 long; gap byte 1218.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.continue_measurement: StringResource by lazy {
  StringResource("string:continue_measurement", "continue_measurement", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1178, 40),
  ))
}

/**
 * Bytes 1219 to 1252, 34 long; next opens at 1254.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.create_pdf: StringResource by lazy {
  StringResource("string:create_pdf", "create_pdf", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1219, 34),
  ))
}

/**
 * Bytes 1254 to 1294, 41 long; byte 1295 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.date_of_birth: StringResource by lazy {
  StringResource("string:date_of_birth", "date_of_birth", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1254, 41),
  ))
}

/**
 * Bytes 1296 to 1333, 38 long; gap at 1334.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.development_range_shortcut: StringResource by lazy {
  StringResource("string:development_range_shortcut", "development_range_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1296, 38),
  ))
}

/**
 * Bytes 1335 to 1419, 85 long; next starts at 1421.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.diagnostic_already_exists: StringResource by lazy {
  StringResource("string:diagnostic_already_exists", "diagnostic_already_exists", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1335, 85),
  ))
}

/**
 * Bytes 1421 to 1484, 64 long; byte 1485 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.diagnostic_was_saved: StringResource by lazy {
  StringResource("string:diagnostic_was_saved", "diagnostic_was_saved", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1421, 64),
  ))
}

/**
 * Bytes 1486 to 1512, 27 long; gap byte 1513.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.diagram: StringResource by lazy {
  StringResource("string:diagram", "diagram", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1486, 27),
  ))
}

/**
 * Bytes 1514 to 1549, 36 long; next opens at 1551.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.disconnected: StringResource by lazy {
  StringResource("string:disconnected", "disconnected", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1514, 36),
  ))
}

/**
 * Bytes 1551 to 1570, 20 long; byte 1571 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.edit: StringResource by lazy {
  StringResource("string:edit", "edit", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1551, 20),
  ))
}

/**
 * Bytes 1572 to 1600, 29 long; gap at 1601.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.edit_data: StringResource by lazy {
  StringResource("string:edit_data", "edit_data", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1572, 29),
  ))
}

/**
 * Bytes 1602 to 1636, 35 long; next starts at 1638.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.edit_sensor: StringResource by lazy {
  StringResource("string:edit_sensor", "edit_sensor", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1602, 35),
  ))
}

/**
 * Bytes 1638 to 1658, 21 long; byte 1659 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.email: StringResource by lazy {
  StringResource("string:email", "email", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1638, 21),
  ))
}

/**
 * Bytes 1660 to 1702, 43 long; gap byte 1703.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.end_measurement: StringResource by lazy {
  StringResource("string:end_measurement", "end_measurement", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1660, 43),
  ))
}

/**
 * Bytes 1704 to 1732, 29 long; next opens at 1734.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ergometer: StringResource by lazy {
  StringResource("string:ergometer", "ergometer", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1704, 29),
  ))
}

/**
 * Bytes 1734 to 1784, 51 long; byte 1785 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_invalid_dob: StringResource by lazy {
  StringResource("string:err_invalid_dob", "err_invalid_dob", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1734, 51),
  ))
}

/**
 * Bytes 1786 to 1846, 61 long; gap at 1847.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_invalid_heartrate: StringResource by lazy {
  StringResource("string:err_invalid_heartrate", "err_invalid_heartrate", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1786, 61),
  ))
}

/**
 * Bytes 1848 to 1895, 48 long; next starts at 1897.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_invalid_load: StringResource by lazy {
  StringResource("string:err_invalid_load", "err_invalid_load", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1848, 48),
  ))
}

/**
 * Bytes 1897 to 1944, also 48 long; byte 1945 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_invalid_time: StringResource by lazy {
  StringResource("string:err_invalid_time", "err_invalid_time", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1897, 48),
  ))
}

/**
 * Bytes 1946 to 2014, 69 long; gap byte 2015.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_missing_email: StringResource by lazy {
  StringResource("string:err_missing_email", "err_missing_email", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1946, 69),
  ))
}

/**
 * Bytes 2016 to 2084, 69 long like the entry before; next at 2086.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_missing_firstname: StringResource by lazy {
  StringResource("string:err_missing_firstname", "err_missing_firstname", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2016, 69),
  ))
}

/**
 * Bytes 2086 to 2149, 64 long; byte 2150 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_missing_password: StringResource by lazy {
  StringResource("string:err_missing_password", "err_missing_password", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2086, 64),
  ))
}

/**
 * Bytes 2151 to 2213, 63 long; gap at 2214.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.err_missing_surname: StringResource by lazy {
  StringResource("string:err_missing_surname", "err_missing_surname", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2151, 63),
  ))
}

/**
 * Bytes 2215 to 2284, 70 long; next starts at 2286.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.error_on_server_access: StringResource by lazy {
  StringResource("string:error_on_server_access", "error_on_server_access", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2215, 70),
  ))
}

/**
 * Bytes 2286 to 2318, 33 long; byte 2319 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.exception: StringResource by lazy {
  StringResource("string:exception", "exception", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2286, 33),
  ))
}

/**
 * Bytes 2320 to 2362, 43 long; gap byte 2363.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.extend_contract: StringResource by lazy {
  StringResource("string:extend_contract", "extend_contract", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2320, 43),
  ))
}

/**
 * Bytes 2364 to 2396, 33 long; next opens at 2398.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.firstname: StringResource by lazy {
  StringResource("string:firstname", "firstname", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2364, 33),
  ))
}

/**
 * Bytes 2398 to 2422, 25 long; byte 2423 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.foot_shortcut: StringResource by lazy {
  StringResource("string:foot_shortcut", "foot_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2398, 25),
  ))
}

/**
 * Bytes 2424 to 2466, 43 long; gap at 2467.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.forgot_password: StringResource by lazy {
  StringResource("string:forgot_password", "forgot_password", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2424, 43),
  ))
}

/**
 * Bytes 2468 to 2496, 29 long; next starts at 2498.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.free_load: StringResource by lazy {
  StringResource("string:free_load", "free_load", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2468, 29),
  ))
}

/**
 * Bytes 2498 to 2526, 29 long; byte 2527 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.gender_female: StringResource by lazy {
  StringResource("string:gender_female", "gender_female", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2498, 29),
  ))
}

/**
 * Bytes 2528 to 2554, 27 long; gap byte 2555.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.gender_male: StringResource by lazy {
  StringResource("string:gender_male", "gender_male", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2528, 27),
  ))
}

/**
 * Bytes 2556 to 2589, 34 long; next opens at 2591.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.heart_rate: StringResource by lazy {
  StringResource("string:heart_rate", "heart_rate", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2556, 34),
  ))
}

/**
 * Bytes 2591 to 2639, 49 long; byte 2640 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.heart_rate_sensor: StringResource by lazy {
  StringResource("string:heart_rate_sensor", "heart_rate_sensor", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2591, 49),
  ))
}

/**
 * Bytes 2641 to 2668, 28 long; gap at 2669.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.heart_rate_short: StringResource by lazy {
  StringResource("string:heart_rate_short", "heart_rate_short", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2641, 28),
  ))
}

/**
 * Bytes 2670 to 2712, 43 long; next starts at 2714.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.import_idag_csv: StringResource by lazy {
  StringResource("string:import_idag_csv", "import_idag_csv", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2670, 43),
  ))
}

/**
 * Bytes 2714 to 2783, 70 long; byte 2784 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.individual_anaerobic_begin: StringResource by lazy {
  StringResource("string:individual_anaerobic_begin", "individual_anaerobic_begin", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2714, 70),
  ))
}

/**
 * Bytes 2785 to 2831, 47 long; gap byte 2832.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.individual_anaerobic_begin_shortcut: StringResource by lazy {
  StringResource("string:individual_anaerobic_begin_shortcut", "individual_anaerobic_begin_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2785, 47),
  ))
}

/**
 * Bytes 2833 to 2896, 64 long; next opens at 2898.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.individual_anaerobic_end: StringResource by lazy {
  StringResource("string:individual_anaerobic_end", "individual_anaerobic_end", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2833, 64),
  ))
}

/**
 * Bytes 2898 to 2942, 45 long; byte 2943 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.individual_anaerobic_end_shortcut: StringResource by lazy {
  StringResource("string:individual_anaerobic_end_shortcut", "individual_anaerobic_end_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2898, 45),
  ))
}

/**
 * Bytes 2944 to 3021, 78 long; gap at 3022.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.individual_anaerobic_threshold: StringResource by lazy {
  StringResource("string:individual_anaerobic_threshold", "individual_anaerobic_threshold", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2944, 78),
  ))
}

/**
 * Bytes 3023 to 3073, 51 long; next starts at 3075.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.individual_anaerobic_threshold_shortcut: StringResource by lazy {
  StringResource("string:individual_anaerobic_threshold_shortcut", "individual_anaerobic_threshold_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3023, 51),
  ))
}

/**
 * Bytes 3075 to 3101, 27 long; byte 3102 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.invoice: StringResource by lazy {
  StringResource("string:invoice", "invoice", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3075, 27),
  ))
}

/**
 * Bytes 3103 to 3130, 28 long; gap byte 3131.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.invoices: StringResource by lazy {
  StringResource("string:invoices", "invoices", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3103, 28),
  ))
}

/**
 * Bytes 3132 to 3161, 30 long; next opens at 3163.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.kilogramm_shortcut: StringResource by lazy {
  StringResource("string:kilogramm_shortcut", "kilogramm_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3132, 30),
  ))
}

/**
 * Bytes 3163 to 3218, 56 long; byte 3219 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.last_synchronization: StringResource by lazy {
  StringResource("string:last_synchronization", "last_synchronization", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3163, 56),
  ))
}

/**
 * Bytes 3220 to 3243, 24 long; gap at 3244.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.lbs_shortcut: StringResource by lazy {
  StringResource("string:lbs_shortcut", "lbs_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3220, 24),
  ))
}

/**
 * Bytes 3245 to 3300, 56 long; next starts at 3302.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.leave_measurement_screen: StringResource by lazy {
  StringResource("string:leave_measurement_screen", "leave_measurement_screen", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3245, 56),
  ))
}

/**
 * Bytes 3302 to 3349, 48 long; byte 3350 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.load_collapse_button: StringResource by lazy {
  StringResource("string:load_collapse_button", "load_collapse_button", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3302, 48),
  ))
}

/**
 * Bytes 3351 to 3392, 42 long; gap byte 3393.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.load_collapse_shortcut: StringResource by lazy {
  StringResource("string:load_collapse_shortcut", "load_collapse_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3351, 42),
  ))
}

/**
 * Bytes 3394 to 3429, 36 long; next opens at 3431.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.load_diagram: StringResource by lazy {
  StringResource("string:load_diagram", "load_diagram", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3394, 36),
  ))
}

/**
 * Bytes 3431 to 3465, 35 long; byte 3466 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.load_levels: StringResource by lazy {
  StringResource("string:load_levels", "load_levels", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3431, 35),
  ))
}

/**
 * Bytes 3467 to 3506, 40 long; gap at 3507.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.loading_data: StringResource by lazy {
  StringResource("string:loading_data", "loading_data", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3467, 40),
  ))
}

/**
 * Bytes 3508 to 3536, 29 long; next starts at 3538.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.log_entry: StringResource by lazy {
  StringResource("string:log_entry", "log_entry", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3508, 29),
  ))
}

/**
 * Bytes 3538 to 3558, 21 long; byte 3559 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.login: StringResource by lazy {
  StringResource("string:login", "login", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3538, 21),
  ))
}

/**
 * Bytes 3560 to 3602, 43 long; gap byte 3603.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.login_error: StringResource by lazy {
  StringResource("string:login_error", "login_error", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3560, 43),
  ))
}

/**
 * Bytes 3604 to 3717, 114 long, one of the longest slices; next at 3719.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.login_expired_no_measuring: StringResource by lazy {
  StringResource("string:login_expired_no_measuring", "login_expired_no_measuring", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3604, 114),
  ))
}

/**
 * Bytes 3719 to 3801, 83 long; byte 3802 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.login_requested: StringResource by lazy {
  StringResource("string:login_requested", "login_requested", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3719, 83),
  ))
}

/**
 * Bytes 3803 to 3851, 49 long; gap at 3852.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.login_successfull: StringResource by lazy {
  StringResource("string:login_successfull", "login_successfull", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3803, 49),
  ))
}

/**
 * Bytes 3853 to 3884, 32 long; next starts at 3886.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.manual_main_link: StringResource by lazy {
  StringResource("string:manual_main_link", "manual_main_link", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3853, 32),
  ))
}

/**
 * Bytes 3886 to 3924, 39 long; byte 3925 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.manual_sensors_link: StringResource by lazy {
  StringResource("string:manual_sensors_link", "manual_sensors_link", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3886, 39),
  ))
}

/**
 * Bytes 3926 to 3965, 40 long; gap byte 3966.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.manual_settings_link: StringResource by lazy {
  StringResource("string:manual_settings_link", "manual_settings_link", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3926, 40),
  ))
}

/**
 * Bytes 3967 to 4002, 36 long; next opens at 4004.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.maximum_load: StringResource by lazy {
  StringResource("string:maximum_load", "maximum_load", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3967, 36),
  ))
}

/**
 * Bytes 4004 to 4036, 33 long; byte 4037 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.maximum_load_shortcut: StringResource by lazy {
  StringResource("string:maximum_load_shortcut", "maximum_load_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4004, 33),
  ))
}

/**
 * Bytes 4038 to 4073, 36 long; gap at 4074.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.measurements: StringResource by lazy {
  StringResource("string:measurements", "measurements", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4038, 36),
  ))
}

/**
 * Bytes 4075 to 4110, 36 long; next starts at 4112.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.minimum_load: StringResource by lazy {
  StringResource("string:minimum_load", "minimum_load", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4075, 36),
  ))
}

/**
 * Bytes 4112 to 4144, 33 long; byte 4145 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.minimum_load_shortcut: StringResource by lazy {
  StringResource("string:minimum_load_shortcut", "minimum_load_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4112, 33),
  ))
}

/**
 * Bytes 4146 to 4173, 28 long; gap byte 4174.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.modified: StringResource by lazy {
  StringResource("string:modified", "modified", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4146, 28),
  ))
}

/**
 * Bytes 4175 to 4215, 41 long; next opens at 4217.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.muscle_oxygen: StringResource by lazy {
  StringResource("string:muscle_oxygen", "muscle_oxygen", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4175, 41),
  ))
}

/**
 * Bytes 4217 to 4251, 35 long; byte 4252 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.muscle_oxygen_short: StringResource by lazy {
  StringResource("string:muscle_oxygen_short", "muscle_oxygen_short", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4217, 35),
  ))
}

/**
 * Bytes 4253 to 4272, 20 long; gap at 4273.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.name: StringResource by lazy {
  StringResource("string:name", "name", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4253, 20),
  ))
}

/**
 * Bytes 4274 to 4368, 95 long; next starts at 4370.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.need_update: StringResource by lazy {
  StringResource("string:need_update", "need_update", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4274, 95),
  ))
}

/**
 * Bytes 4370 to 4383, 14 long, the shortest size here; gap at 4384.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.no: StringResource by lazy {
  StringResource("string:no", "no", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4370, 14),
  ))
}

/**
 * Bytes 4385 to 4434, 50 long; byte 4435 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.no_internet_access: StringResource by lazy {
  StringResource("string:no_internet_access", "no_internet_access", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4385, 50),
  ))
}

/**
 * Bytes 4436 to 4507, 72 long; gap byte 4508.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.no_person_data_found: StringResource by lazy {
  StringResource("string:no_person_data_found", "no_person_data_found", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4436, 72),
  ))
}

/**
 * Bytes 4509 to 4530, 22 long; next opens at 4532.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.number: StringResource by lazy {
  StringResource("string:number", "number", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4509, 22),
  ))
}

/**
 * Bytes 4532 to 4545, 14 long, tied for the shortest; gap at 4546.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ok: StringResource by lazy {
  StringResource("string:ok", "ok", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4532, 14),
  ))
}

/**
 * Bytes 4547 to 4667, 121 long, the largest size here; next at 4669.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.outdated_last_login_check: StringResource by lazy {
  StringResource("string:outdated_last_login_check", "outdated_last_login_check", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4547, 121),
  ))
}

/**
 * Bytes 4669 to 4696, 28 long; byte 4697 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.password: StringResource by lazy {
  StringResource("string:password", "password", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4669, 28),
  ))
}

/**
 * Bytes 4698 to 4712, 15 long; gap at 4713.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.pdf: StringResource by lazy {
  StringResource("string:pdf", "pdf", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4698, 15),
  ))
}

/**
 * Bytes 4714 to 4735, 22 long; next starts at 4737.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person: StringResource by lazy {
  StringResource("string:person", "person", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4714, 22),
  ))
}

/**
 * Bytes 4737 to 4827, 91 long; byte 4828 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person_and_diagnostic_saved: StringResource by lazy {
  StringResource("string:person_and_diagnostic_saved", "person_and_diagnostic_saved", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4737, 91),
  ))
}

/**
 * Bytes 4829 to 4868, 40 long; gap byte 4869.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person_height_ft: StringResource by lazy {
  StringResource("string:person_height_ft", "person_height_ft", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4829, 40),
  ))
}

/**
 * Bytes 4870 to 4921, 52 long; next opens at 4923.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person_was_saved: StringResource by lazy {
  StringResource("string:person_was_saved", "person_was_saved", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4870, 52),
  ))
}

/**
 * Bytes 4923 to 4963, 41 long; byte 4964 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person_weight_lbs: StringResource by lazy {
  StringResource("string:person_weight_lbs", "person_weight_lbs", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4923, 41),
  ))
}

/**
 * Bytes 4965 to 4991, 27 long; gap at 4992.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.persons: StringResource by lazy {
  StringResource("string:persons", "persons", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4965, 27),
  ))
}

/**
 * Bytes 4993 to 5013, 21 long; next starts at 5015.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.phone: StringResource by lazy {
  StringResource("string:phone", "phone", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4993, 21),
  ))
}

/**
 * Bytes 5015 to 5036, 22 long; byte 5037 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.ranges: StringResource by lazy {
  StringResource("string:ranges", "ranges", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5015, 22),
  ))
}

/**
 * Bytes 5038 to 5099, 62 long; gap byte 5100.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.regenerative_range_end: StringResource by lazy {
  StringResource("string:regenerative_range_end", "regenerative_range_end", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5038, 62),
  ))
}

/**
 * Bytes 5101 to 5139, 39 long; next opens at 5141.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.regenerative_range_shortcut: StringResource by lazy {
  StringResource("string:regenerative_range_shortcut", "regenerative_range_shortcut", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5101, 39),
  ))
}

/**
 * Bytes 5141 to 5188, 48 long; byte 5189 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.register_account: StringResource by lazy {
  StringResource("string:register_account", "register_account", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5141, 48),
  ))
}

/**
 * Bytes 5190 to 5238, 49 long; gap at 5239.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.remove_diagnostic: StringResource by lazy {
  StringResource("string:remove_diagnostic", "remove_diagnostic", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5190, 49),
  ))
}

/**
 * Bytes 5240 to 5280, 41 long; next starts at 5282.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.remove_person: StringResource by lazy {
  StringResource("string:remove_person", "remove_person", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5240, 41),
  ))
}

/**
 * Bytes 5282 to 5322, 41 long; byte 5323 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.remove_sensor: StringResource by lazy {
  StringResource("string:remove_sensor", "remove_sensor", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5282, 41),
  ))
}

/**
 * Bytes 5324 to 5343, 20 long; gap byte 5344.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.save: StringResource by lazy {
  StringResource("string:save", "save", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5324, 20),
  ))
}

/**
 * Bytes 5345 to 5399, 55 long; next opens at 5401.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.set_diagnostic_type: StringResource by lazy {
  StringResource("string:set_diagnostic_type", "set_diagnostic_type", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5345, 55),
  ))
}

/**
 * Bytes 5401 to 5428, 28 long; byte 5429 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.settings: StringResource by lazy {
  StringResource("string:settings", "settings", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5401, 28),
  ))
}

/**
 * Bytes 5430 to 5472, 43 long; gap at 5473.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.show_last_error: StringResource by lazy {
  StringResource("string:show_last_error", "show_last_error", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5430, 43),
  ))
}

/**
 * Bytes 5474 to 5513, 40 long; next starts at 5515.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.show_logfile: StringResource by lazy {
  StringResource("string:show_logfile", "show_logfile", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5474, 40),
  ))
}

/**
 * Bytes 5515 to 5549, 35 long; byte 5550 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.show_manual: StringResource by lazy {
  StringResource("string:show_manual", "show_manual", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5515, 35),
  ))
}

/**
 * Bytes 5551 to 5571, 21 long; gap byte 5572.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.speed: StringResource by lazy {
  StringResource("string:speed", "speed", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5551, 21),
  ))
}

/**
 * Bytes 5573 to 5613, 41 long; next opens at 5615.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.speed_control: StringResource by lazy {
  StringResource("string:speed_control", "speed_control", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5573, 41),
  ))
}

/**
 * Bytes 5615 to 5635, 21 long; byte 5636 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.start: StringResource by lazy {
  StringResource("string:start", "start", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5615, 21),
  ))
}

/**
 * Bytes 5637 to 5685, 49 long; gap at 5686.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.start_synchronization: StringResource by lazy {
  StringResource("string:start_synchronization", "start_synchronization", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5637, 49),
  ))
}

/**
 * Bytes 5687 to 5734, 48 long; next starts at 5736.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.stop_measurement: StringResource by lazy {
  StringResource("string:stop_measurement", "stop_measurement", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5687, 48),
  ))
}

/**
 * Bytes 5736 to 5762, 27 long; byte 5763 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.surname: StringResource by lazy {
  StringResource("string:surname", "surname", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5736, 27),
  ))
}

/**
 * Bytes 5764 to 5819, 56 long; gap byte 5820.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.synchronization_done: StringResource by lazy {
  StringResource("string:synchronization_done", "synchronization_done", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5764, 56),
  ))
}

/**
 * Bytes 5821 to 5887, 67 long; next opens at 5889.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.synchronization_running: StringResource by lazy {
  StringResource("string:synchronization_running", "synchronization_running", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5821, 67),
  ))
}

/**
 * Bytes 5889 to 5924, 36 long; byte 5925 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.test_account: StringResource by lazy {
  StringResource("string:test_account", "test_account", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5889, 36),
  ))
}

/**
 * Bytes 5926 to 5988, 63 long; gap at 5989.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.test_account_in_use: StringResource by lazy {
  StringResource("string:test_account_in_use", "test_account_in_use", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5926, 63),
  ))
}

/**
 * Bytes 5990 to 6018, 29 long; next starts at 6020.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.test_user: StringResource by lazy {
  StringResource("string:test_user", "test_user", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5990, 29),
  ))
}

/**
 * Bytes 6020 to 6048, 29 long; byte 6049 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.treadmill: StringResource by lazy {
  StringResource("string:treadmill", "treadmill", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6020, 29),
  ))
}

/**
 * Bytes 6050 to 6069, 20 long; gap byte 6070.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.type: StringResource by lazy {
  StringResource("string:type", "type", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6050, 20),
  ))
}

/**
 * Bytes 6071 to 6112, 42 long; next opens at 6114.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.type_selection: StringResource by lazy {
  StringResource("string:type_selection", "type_selection", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6071, 42),
  ))
}

/**
 * Bytes 6114 to 6146, 33 long; byte 6147 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_beats_per_minute: StringResource by lazy {
  StringResource("string:unit_beats_per_minute", "unit_beats_per_minute", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6114, 33),
  ))
}

/**
 * Bytes 6148 to 6168, 21 long; gap at 6169.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_hour: StringResource by lazy {
  StringResource("string:unit_hour", "unit_hour", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6148, 21),
  ))
}

/**
 * Bytes 6170 to 6194, 25 long; next starts at 6196.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_km_h: StringResource by lazy {
  StringResource("string:unit_km_h", "unit_km_h", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6170, 25),
  ))
}

/**
 * Bytes 6196 to 6253, 58 long; byte 6254 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_long_beats_per_minute: StringResource by lazy {
  StringResource("string:unit_long_beats_per_minute", "unit_long_beats_per_minute", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6196, 58),
  ))
}

/**
 * Bytes 6255 to 6304, 50 long; gap byte 6305.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_long_km_h: StringResource by lazy {
  StringResource("string:unit_long_km_h", "unit_long_km_h", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6255, 50),
  ))
}

/**
 * Bytes 6306 to 6355, 50 long; next opens at 6357.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_long_smo2_percent: StringResource by lazy {
  StringResource("string:unit_long_smo2_percent", "unit_long_smo2_percent", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6306, 50),
  ))
}

/**
 * Bytes 6357 to 6386, 30 long; byte 6387 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_long_watt: StringResource by lazy {
  StringResource("string:unit_long_watt", "unit_long_watt", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6357, 30),
  ))
}

/**
 * Bytes 6388 to 6408, 21 long; gap at 6409.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_mi_h: StringResource by lazy {
  StringResource("string:unit_mi_h", "unit_mi_h", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6388, 21),
  ))
}

/**
 * Bytes 6410 to 6432, 23 long; next starts at 6434.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_minute: StringResource by lazy {
  StringResource("string:unit_minute", "unit_minute", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6410, 23),
  ))
}

/**
 * Bytes 6434 to 6463, 30 long; byte 6464 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_minute_km: StringResource by lazy {
  StringResource("string:unit_minute_km", "unit_minute_km", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6434, 30),
  ))
}

/**
 * Bytes 6465 to 6494, 30 long; gap byte 6495.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_minute_mi: StringResource by lazy {
  StringResource("string:unit_minute_mi", "unit_minute_mi", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6465, 30),
  ))
}

/**
 * Bytes 6496 to 6519, 24 long; next opens at 6521.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_percent: StringResource by lazy {
  StringResource("string:unit_percent", "unit_percent", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6496, 24),
  ))
}

/**
 * Bytes 6521 to 6543, 23 long; byte 6544 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_second: StringResource by lazy {
  StringResource("string:unit_second", "unit_second", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6521, 23),
  ))
}

/**
 * Bytes 6545 to 6568, 24 long; gap at 6569.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_unknown: StringResource by lazy {
  StringResource("string:unit_unknown", "unit_unknown", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6545, 24),
  ))
}

/**
 * Bytes 6570 to 6590, 21 long; next starts at 6592.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unit_watt: StringResource by lazy {
  StringResource("string:unit_watt", "unit_watt", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6570, 21),
  ))
}

/**
 * Bytes 6592 to 6618, 27 long; byte 6619 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.unknown: StringResource by lazy {
  StringResource("string:unknown", "unknown", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6592, 27),
  ))
}

/**
 * Bytes 6620 to 6665, 46 long; gap byte 6666.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.uploading_data: StringResource by lazy {
  StringResource("string:uploading_data", "uploading_data", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6620, 46),
  ))
}

/**
 * Bytes 6667 to 6686, 20 long; next opens at 6688.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.user: StringResource by lazy {
  StringResource("string:user", "user", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6667, 20),
  ))
}

/**
 * Bytes 6688 to 6722, 35 long; byte 6723 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.valid_until: StringResource by lazy {
  StringResource("string:valid_until", "valid_until", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6688, 35),
  ))
}

/**
 * Bytes 6724 to 6759, 36 long; gap at 6760.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.version_info: StringResource by lazy {
  StringResource("string:version_info", "version_info", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6724, 36),
  ))
}

/**
 * Bytes 6761 to 6823, 63 long; next starts at 6825.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.what_type_of_diagnostic: StringResource by lazy {
  StringResource("string:what_type_of_diagnostic", "what_type_of_diagnostic", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6761, 63),
  ))
}

/**
 * Bytes 6825 to 6839, 15 long; byte 6840 separates it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.yes: StringResource by lazy {
  StringResource("string:yes", "yes", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6825, 15),
  ))
}

/**
 * From here the keys leave alphabetical order, but offsets keep rising, so byte position rather
 * than key order places each range; this one spans 6841 to 6867.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.sensors: StringResource by lazy {
  StringResource("string:sensors", "sensors", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6841, 27),
  ))
}

/**
 * Bytes 6869 to 6910, 42 long; gap byte 6911.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.search_devices: StringResource by lazy {
  StringResource("string:search_devices", "search_devices", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6869, 42),
  ))
}

/**
 * Bytes 6912 to 6931, 20 long; next opens at 6933.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.time: StringResource by lazy {
  StringResource("string:time", "time", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6912, 20),
  ))
}

/**
 * Bytes 6933 to 6980, 48 long; byte 6981 is uncovered.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.remove_threshold: StringResource by lazy {
  StringResource("string:remove_threshold", "remove_threshold", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6933, 48),
  ))
}

/**
 * Bytes 6982 to 7021, 40 long; gap at 7022.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person_height_cm: StringResource by lazy {
  StringResource("string:person_height_cm", "person_height_cm", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6982, 40),
  ))
}

/**
 * Bytes 7023 to 7062, 40 long, the highest end offset of any entry listed.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.person_weight_kg: StringResource by lazy {
  StringResource("string:person_weight_kg", "person_weight_kg", setOf(
    ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7023, 40),
  ))
}

