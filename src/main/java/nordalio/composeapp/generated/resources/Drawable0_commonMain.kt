/*
 * Declares the app's drawable resources as lazily built DrawableResource values, each reachable as
 * an extension property on Res.drawable and each pointing at one file under a shared resource
 * directory. Every property pairs an id of the form "drawable:<name>" with a single ResourceItem
 * holding that file's path, and builds its object only on first read. The collecting function at
 * the end reads all 39 properties and puts them into a caller's map under their bare names, so
 * lookup by name and direct property access give the same instances.
 */
package nordalio.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/nordalio.composeapp.generated.resources/"

/**
 * With by lazy, the DrawableResource is created on the first read of this property, and every
 * later read returns that same object. Its id is the "drawable:" prefix plus the name. Its item
 * set holds one ResourceItem with an empty qualifier set, so there is no other variant to choose
 * between. The two -1 arguments are passed unchanged to ResourceItem as its offset and size.
 */
internal val Res.drawable.account_balance: DrawableResource by lazy {
      DrawableResource("drawable:account_balance", setOf(
        ResourceItem(setOf(), "${MD}drawable/account_balance.xml", -1, -1),
      ))
    }

internal val Res.drawable.account_box: DrawableResource by lazy {
      DrawableResource("drawable:account_box", setOf(
        ResourceItem(setOf(), "${MD}drawable/account_box.xml", -1, -1),
      ))
    }

/**
 * battery_0 through battery_6 are separate resources with the same shape. Each number is part of
 * the name, the id and the file name, so picking a level by number means choosing among these
 * properties or map keys such as "battery_3".
 */
internal val Res.drawable.battery_0: DrawableResource by lazy {
      DrawableResource("drawable:battery_0", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_0.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_1: DrawableResource by lazy {
      DrawableResource("drawable:battery_1", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_1.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_2: DrawableResource by lazy {
      DrawableResource("drawable:battery_2", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_2.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_3: DrawableResource by lazy {
      DrawableResource("drawable:battery_3", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_3.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_4: DrawableResource by lazy {
      DrawableResource("drawable:battery_4", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_4.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_5: DrawableResource by lazy {
      DrawableResource("drawable:battery_5", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_5.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_6: DrawableResource by lazy {
      DrawableResource("drawable:battery_6", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_6.xml", -1, -1),
      ))
    }

internal val Res.drawable.battery_alert: DrawableResource by lazy {
      DrawableResource("drawable:battery_alert", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_alert.xml", -1, -1),
      ))
    }

/**
 * battery_full and battery_alert sit beside the numbered run but are separate names, not further
 * numbers in it. A key made from "battery_" and a single digit can therefore match only the seven
 * numbered entries, 0 to 6.
 */
internal val Res.drawable.battery_full: DrawableResource by lazy {
      DrawableResource("drawable:battery_full", setOf(
        ResourceItem(setOf(), "${MD}drawable/battery_full.xml", -1, -1),
      ))
    }

internal val Res.drawable.bike: DrawableResource by lazy {
      DrawableResource("drawable:bike", setOf(
        ResourceItem(setOf(), "${MD}drawable/bike.xml", -1, -1),
      ))
    }

internal val Res.drawable.browse_activity: DrawableResource by lazy {
      DrawableResource("drawable:browse_activity", setOf(
        ResourceItem(setOf(), "${MD}drawable/browse_activity.xml", -1, -1),
      ))
    }

internal val Res.drawable.bug_report: DrawableResource by lazy {
      DrawableResource("drawable:bug_report", setOf(
        ResourceItem(setOf(), "${MD}drawable/bug_report.xml", -1, -1),
      ))
    }

internal val Res.drawable.cloud_download: DrawableResource by lazy {
      DrawableResource("drawable:cloud_download", setOf(
        ResourceItem(setOf(), "${MD}drawable/cloud_download.xml", -1, -1),
      ))
    }

internal val Res.drawable.contract_edit: DrawableResource by lazy {
      DrawableResource("drawable:contract_edit", setOf(
        ResourceItem(setOf(), "${MD}drawable/contract_edit.xml", -1, -1),
      ))
    }

internal val Res.drawable.crosstrainer: DrawableResource by lazy {
      DrawableResource("drawable:crosstrainer", setOf(
        ResourceItem(setOf(), "${MD}drawable/crosstrainer.xml", -1, -1),
      ))
    }

internal val Res.drawable.csv: DrawableResource by lazy {
      DrawableResource("drawable:csv", setOf(
        ResourceItem(setOf(), "${MD}drawable/csv.xml", -1, -1),
      ))
    }

internal val Res.drawable.data_table: DrawableResource by lazy {
      DrawableResource("drawable:data_table", setOf(
        ResourceItem(setOf(), "${MD}drawable/data_table.xml", -1, -1),
      ))
    }

internal val Res.drawable.data_thresholding: DrawableResource by lazy {
      DrawableResource("drawable:data_thresholding", setOf(
        ResourceItem(setOf(), "${MD}drawable/data_thresholding.xml", -1, -1),
      ))
    }

internal val Res.drawable.file_export: DrawableResource by lazy {
      DrawableResource("drawable:file_export", setOf(
        ResourceItem(setOf(), "${MD}drawable/file_export.xml", -1, -1),
      ))
    }

internal val Res.drawable.file_json: DrawableResource by lazy {
      DrawableResource("drawable:file_json", setOf(
        ResourceItem(setOf(), "${MD}drawable/file_json.xml", -1, -1),
      ))
    }

/**
 * Unlike the .xml entries, this one points at a .png file. icon, logo, o2_icon and smo2_icon are
 * the four entries here whose paths end in .png. The path string alone carries the file type,
 * since the other ResourceItem arguments are the same as for the .xml entries.
 */
internal val Res.drawable.icon: DrawableResource by lazy {
      DrawableResource("drawable:icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon.png", -1, -1),
      ))
    }

internal val Res.drawable.key: DrawableResource by lazy {
      DrawableResource("drawable:key", setOf(
        ResourceItem(setOf(), "${MD}drawable/key.xml", -1, -1),
      ))
    }

internal val Res.drawable.logo: DrawableResource by lazy {
      DrawableResource("drawable:logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo.png", -1, -1),
      ))
    }

internal val Res.drawable.mail_asterisk: DrawableResource by lazy {
      DrawableResource("drawable:mail_asterisk", setOf(
        ResourceItem(setOf(), "${MD}drawable/mail_asterisk.xml", -1, -1),
      ))
    }

internal val Res.drawable.menu_book: DrawableResource by lazy {
      DrawableResource("drawable:menu_book", setOf(
        ResourceItem(setOf(), "${MD}drawable/menu_book.xml", -1, -1),
      ))
    }

internal val Res.drawable.o2_icon: DrawableResource by lazy {
      DrawableResource("drawable:o2_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/o2_icon.png", -1, -1),
      ))
    }

internal val Res.drawable.password: DrawableResource by lazy {
      DrawableResource("drawable:password", setOf(
        ResourceItem(setOf(), "${MD}drawable/password.xml", -1, -1),
      ))
    }

internal val Res.drawable.pest_control: DrawableResource by lazy {
      DrawableResource("drawable:pest_control", setOf(
        ResourceItem(setOf(), "${MD}drawable/pest_control.xml", -1, -1),
      ))
    }

internal val Res.drawable.picture_as_pdf: DrawableResource by lazy {
      DrawableResource("drawable:picture_as_pdf", setOf(
        ResourceItem(setOf(), "${MD}drawable/picture_as_pdf.xml", -1, -1),
      ))
    }

internal val Res.drawable.restore_from_trash: DrawableResource by lazy {
      DrawableResource("drawable:restore_from_trash", setOf(
        ResourceItem(setOf(), "${MD}drawable/restore_from_trash.xml", -1, -1),
      ))
    }

internal val Res.drawable.rowing: DrawableResource by lazy {
      DrawableResource("drawable:rowing", setOf(
        ResourceItem(setOf(), "${MD}drawable/rowing.xml", -1, -1),
      ))
    }

internal val Res.drawable.running: DrawableResource by lazy {
      DrawableResource("drawable:running", setOf(
        ResourceItem(setOf(), "${MD}drawable/running.xml", -1, -1),
      ))
    }

internal val Res.drawable.sensors: DrawableResource by lazy {
      DrawableResource("drawable:sensors", setOf(
        ResourceItem(setOf(), "${MD}drawable/sensors.xml", -1, -1),
      ))
    }

internal val Res.drawable.share: DrawableResource by lazy {
      DrawableResource("drawable:share", setOf(
        ResourceItem(setOf(), "${MD}drawable/share.xml", -1, -1),
      ))
    }

internal val Res.drawable.smo2_icon: DrawableResource by lazy {
      DrawableResource("drawable:smo2_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/smo2_icon.png", -1, -1),
      ))
    }

internal val Res.drawable.visibility: DrawableResource by lazy {
      DrawableResource("drawable:visibility", setOf(
        ResourceItem(setOf(), "${MD}drawable/visibility.xml", -1, -1),
      ))
    }

internal val Res.drawable.visibility_off: DrawableResource by lazy {
      DrawableResource("drawable:visibility_off", setOf(
        ResourceItem(setOf(), "${MD}drawable/visibility_off.xml", -1, -1),
      ))
    }

/**
 * Calling this requires opting in to InternalResourceApi. It reads each property in turn, which
 * runs any lazy initializer that has not yet run, and stores the result in the given map keyed by
 * the name without the "drawable:" prefix. An existing key of the same name is overwritten.
 * Nothing is removed from the map, so entries put there by other calls stay.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key here must equal the name in the property's id after "drawable:", for example
  // "account_balance" for id "drawable:account_balance", so that lookup by key and by id name
  // reach the same resource. A new property needs a matching line added here to be found by name.
  map.put("account_balance", Res.drawable.account_balance)
  map.put("account_box", Res.drawable.account_box)
  map.put("battery_0", Res.drawable.battery_0)
  map.put("battery_1", Res.drawable.battery_1)
  map.put("battery_2", Res.drawable.battery_2)
  map.put("battery_3", Res.drawable.battery_3)
  map.put("battery_4", Res.drawable.battery_4)
  map.put("battery_5", Res.drawable.battery_5)
  map.put("battery_6", Res.drawable.battery_6)
  map.put("battery_alert", Res.drawable.battery_alert)
  map.put("battery_full", Res.drawable.battery_full)
  map.put("bike", Res.drawable.bike)
  map.put("browse_activity", Res.drawable.browse_activity)
  map.put("bug_report", Res.drawable.bug_report)
  map.put("cloud_download", Res.drawable.cloud_download)
  map.put("contract_edit", Res.drawable.contract_edit)
  map.put("crosstrainer", Res.drawable.crosstrainer)
  map.put("csv", Res.drawable.csv)
  map.put("data_table", Res.drawable.data_table)
  map.put("data_thresholding", Res.drawable.data_thresholding)
  map.put("file_export", Res.drawable.file_export)
  map.put("file_json", Res.drawable.file_json)
  map.put("icon", Res.drawable.icon)
  map.put("key", Res.drawable.key)
  map.put("logo", Res.drawable.logo)
  map.put("mail_asterisk", Res.drawable.mail_asterisk)
  map.put("menu_book", Res.drawable.menu_book)
  map.put("o2_icon", Res.drawable.o2_icon)
  map.put("password", Res.drawable.password)
  map.put("pest_control", Res.drawable.pest_control)
  map.put("picture_as_pdf", Res.drawable.picture_as_pdf)
  map.put("restore_from_trash", Res.drawable.restore_from_trash)
  map.put("rowing", Res.drawable.rowing)
  map.put("running", Res.drawable.running)
  map.put("sensors", Res.drawable.sensors)
  map.put("share", Res.drawable.share)
  map.put("smo2_icon", Res.drawable.smo2_icon)
  map.put("visibility", Res.drawable.visibility)
  // Last of the 39 puts, one per property declared above; after this call the map holds at least
  // these 39 keys.
  map.put("visibility_off", Res.drawable.visibility_off)
}
