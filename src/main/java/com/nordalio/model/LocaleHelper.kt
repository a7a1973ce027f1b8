/*
 * Formats and parses dates and times with patterns picked from the current Compose locale region.
 * "US" gets month-first slash patterns and every other region gets day-first dot patterns, while
 * the filename, time and ISO formats stay fixed. Each format is a getter that rebuilds its
 * kotlinx-datetime format on every access, so a region change shows up on the next call. parseDate
 * tries several patterns in turn and returns the first that fits.
 */
package com.nordalio.model

import androidx.compose.ui.text.intl.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format.byUnicodePattern

class LocaleHelper {
    companion object {
        /**
         * Only the exact value "US" selects the month-first patterns below, and every other value,
         * an empty region included, falls to the day-first ones.
         */
        val countryCode: String
            get() = Locale.current.region.let {
                if (it.length == 3) // three-letter region: drop the first character
                    it.substring(1)
                else
                    it
            }

        private val datePattern : String get() =
            if (countryCode == "US")
                "MM/dd/yyyy"
            else
                "dd.MM.yyyy"

        /**
         * Non-US input accepts padded or unpadded day and month with four- or two-digit years, and
         * the padded four-digit form is tried first.
         */
        private val parseDatePattern : List<String> get() =
            if (countryCode == "US")
                listOf("MM/dd/yyyy")
            else
                listOf("dd.MM.yyyy", "d.M.yyyy", "dd.MM.yy", "d.M.yy")

        val dateFormat get() = LocalDate.Format { byUnicodePattern(datePattern) }

        private val dateTimePattern : String get() =
            if (countryCode == "US")
                "MM/dd/yyyy HH:mm"
            else
                "dd.MM.yyyy HH:mm"

        val dateTimeFormat get() = LocalDateTime.Format {  byUnicodePattern(dateTimePattern) }

        val dateTimeFormatForFilename get() = LocalDateTime.Format {  byUnicodePattern("yyyyMMddHHmm") }

        private val timePattern : String get() = "HH:mm"

        val timeFormat get() = LocalDateTime.Format {  byUnicodePattern(timePattern) }

        val dateTimeIsoFormat get() = LocalDateTime.Format {  byUnicodePattern("yyyy-MM-dd HH:mm:ss") }

        fun formatDate(date : LocalDate): String {
            return dateFormat.format(date)
        }

        fun formatDateTime(date : LocalDateTime): String {
            return dateTimeFormat.format(date)
        }

        fun formatDateTimeForFilename(date : LocalDateTime): String {
            return dateTimeFormatForFilename.format(date)
        }

        fun formatTime(date : LocalDateTime): String {
            return timeFormat.format(date)
        }

        // ISO "yyyy-MM-dd HH:mm:ss", independent of the locale
        fun formatDateTimeIso(date : LocalDateTime): String {
            return dateTimeIsoFormat.format(date)
        }

        /**
         * Returns the result of the first pattern that parses. If every pattern fails, it rethrows
         * the error from the first pattern tried, not the last, so the message refers to the main
         * format.
         */
        fun parseDate(text: String): LocalDate {
            var exception: IllegalArgumentException? = null
            parseDatePattern.forEach {
                try {
                    val format = LocalDate.Format { byUnicodePattern(it) }
                    return LocalDate.parse(text, format)
                } catch (e: IllegalArgumentException) {
                    if (exception == null)
                        exception = e
                }
            }
            throw exception ?: IllegalArgumentException()
        }

    }
}
