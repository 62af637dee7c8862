/*
 * Exercises the location channel's three PDF exports and reads each written file back as raw
 * bytes, with no PDF renderer. pages takes the page count from the first "/Count" entry. inkCenter
 * inflates the first embedded image and finds where its dark pixels sit across the page, which is
 * how right-to-left layout is checked. Each test covers file naming, page breaking on long input,
 * an Arabic variant, an empty payload and a rejected payload that answers INVALID_ARGS.
 */
package com.sydetro.sydetro_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes Robolectric draw real pixels, which inkCenter needs in order to find
 * where text lands.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfExportTest {
    private val h = AppHarness()

    /**
     * Fails unless the bytes open with the PDF header and end with the EOF marker. Throws through
     * !! if no "/Count" entry exists.
     */
    private fun pages(path: String): Int {
        // ISO-8859-1 maps every byte to exactly one char, so indexes in text are also byte
        // offsets, which inkCenter relies on when it slices the raw bytes.
        val text = File(path).readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-") && text.trimEnd().endsWith("%%EOF"))
        return Regex("/Count (\\d+)").find(text)!!.groupValues[1].toInt()
    }

    /** Mean x of the dark pixels of the first page's image between two heights, as a share of its width. */
    private fun inkCenter(path: String, fromPt: Int, toPt: Int): Double {
        val bytes = File(path).readBytes()
        val text = bytes.toString(Charsets.ISO_8859_1)
        // Only matches an image dictionary whose keys are written in exactly this order.
        val width = Regex("/Subtype /Image /Width (\\d+)").find(text)!!.groupValues[1].toInt()
        // Adding 7 skips "stream\n", so start is the first data byte. This assumes a bare LF
        // follows the stream keyword.
        val start = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7
        // Flate-decodes the image data into 3 bytes per pixel, row after row.
        val rgb = java.util.zip.InflaterInputStream(bytes.inputStream(start, bytes.size - start)).readBytes()
        // Rows run at 2 pixels per point, so 95 to 170 pt scans rows 190 to 339. A pixel counts as
        // ink when its red byte is below 128, and every dark pixel adds its x once.
        val xs = (fromPt * 2 until toPt * 2).flatMap { y -> (0 until width).filter { x -> rgb[(y * width + x) * 3].toInt() and 0xff < 128 } }
        // Gives a share between 0 and 1 of the width. With no dark pixels the average is NaN, and
        // every comparison against NaN fails the assertion.
        return xs.average() / width
    }

    private fun export(method: String, payload: Any?) = h.call("location", method, payload)


    @Test
    fun dailyLocationReportBreaksPagesAndNamesTheFileByDate() {
        // Fourteen visit entries are enough to push the report onto a second page.
        val entries = (1..14).map { mapOf("type" to "visit", "title" to "Place $it", "subtitle" to "Al Olaya, Riyadh", "details" to "09:0$it - 10:00 · 55 min", "badge" to "VISIT") }
        val payload = mapOf("dateIso" to "2026-12-16", "dateLabel" to "16 December 2026", "weekday" to "Wednesday", "generatedAt" to "18:00",
            "summaryLines" to listOf("14 places", "12.4 km"), "entries" to entries, "disclaimer" to "Recorded on this device only.")
        val path = export("exportDailyLocationPdf", payload).value as String
        path
        assertEquals("SYDETRO_Location_History_2026-12-16.pdf", File(path).name)
        // The report is written into the app's cache directory under that name.
        assertEquals(File(h.app.cacheDir, File(path).name).path, path)
        assertTrue(pages(path) >= 2)
        // "16/12/2026 x" yields "16122026": the slashes, the space and the letter are dropped from
        // the file name.
        val arabic = export("exportDailyLocationPdf", payload + mapOf("isArabic" to true, "dateIso" to "16/12/2026 x", "weekday" to "الأربعاء")).value as String
        arabic
        assertEquals("SYDETRO_Location_History_16122026.pdf", File(arabic).name)
        // With no usable date or other fields, the name falls back to "Report" and the report fits
        // on one page.
        val empty = export("exportDailyLocationPdf", mapOf("dateIso" to "unknown")).value as String
        assertEquals("SYDETRO_Location_History_Report.pdf", File(empty).name)
        assertEquals(1, pages(empty))
        assertEquals("INVALID_ARGS", export("exportDailyLocationPdf", null).errorCode)
    }

    @Test
    fun analyticsReportDrawsItsSectionsAndSanitizesTheReportId() {
        // "Q1 rep/A" becomes "Q1_rep_A": both the space and the slash turn into underscores. Forty
        // KPI lines force a page break.
        val payload = mapOf("reportId" to "Q1 rep/A", "periodTitle" to "Last 30 days", "comparisonTitle" to "vs previous 30 days", "generatedAt" to "2026-12-16 18:00",
            "coverageLine" to "Coverage 86%", "achievement" to "Sleep up 12%", "warning" to "Steps down", "recommendation" to "Walk after lunch",
            "domainKpis" to (1..40).map { "KPI $it: value ${it * 3}" }, "crossDomainHighlights" to listOf("Sleep and mood move together"),
            "assumptions" to listOf("Local data only"), "limitations" to emptyList<String>())
        val path = export("exportAnalyticsReportPdf", payload).value as String
        path
        assertEquals("SYDETRO_Analytics_Q1_rep_A.pdf", File(path).name)
        assertTrue(pages(path) >= 2)
        val arabic = export("exportAnalyticsReportPdf", payload + mapOf("isArabic" to true, "reportId" to "ar", "periodTitle" to "آخر ٣٠ يومًا", "domainKpis" to listOf("النوم: ٧ ساعات"))).value as String
        // Rows 95 to 170 pt hold the card text. Its ink sits right of centre in Arabic and left of
        // centre in English.
        assertTrue("Arabic card text starts at the right edge", inkCenter(arabic, 95, 170) > 0.6)
        assertTrue("English card text starts at the left edge", inkCenter(path, 95, 170) < 0.4)
        // An empty map is still rendered as a one-page report. A non-map payload is refused.
        assertEquals(1, pages(export("exportAnalyticsReportPdf", mapOf<String, Any>()).value as String))
        assertEquals("INVALID_ARGS", export("exportAnalyticsReportPdf", "not a map").errorCode)
    }

    @Test
    fun careerCvIsWrittenWithItsPageCountAndSafeName() {
        // An empty section and twelve entries with two bullets each are meant to spill onto a
        // second page.
        val sections = listOf(
            mapOf("title" to "Summary", "lines" to listOf("Engineer building private on-device apps.")),
            mapOf("title" to "Empty", "lines" to emptyList<String>()),
            mapOf("title" to "Experience", "entries" to (1..12).map { mapOf("title" to "Engineer $it", "subtitle" to "Company $it", "date" to "20${10 + it}", "bullets" to listOf("Shipped feature $it", "Led team of $it")) }))
        // Unlike the other two exports, the CV export answers with a map of path, fileName,
        // pageCount and byteSize.
        val cv = export("exportCareerCvPdf", mapOf("fileName" to "My CV.pdf", "fullName" to "Jane Doe", "headline" to "Android Engineer", "contactLine" to "jane@mail.example", "sections" to sections)).value as Map<*, *>
        cv["path"] as String
        assertEquals("My_CV.pdf", cv["fileName"])
        assertEquals(pages(cv["path"] as String), cv["pageCount"])
        assertTrue(cv["pageCount"] as Int >= 2)
        // byteSize must equal the length of the file on disk.
        assertEquals(File(cv["path"] as String).length().toInt(), cv["byteSize"])
        val arabic = export("exportCareerCvPdf", mapOf("isArabic" to true, "fileName" to "سيرة.pdf", "fullName" to "جين دو", "headline" to "مهندسة أندرويد",
            "sections" to listOf(mapOf("title" to "الخبرة", "entries" to listOf(mapOf("title" to "مهندسة", "date" to "2020", "bullets" to listOf("تطبيقات خاصة"))))))).value as Map<*, *>
        arabic["path"] as String
        // Each of the four Arabic letters becomes an underscore, and the ".pdf" extension is kept.
        assertEquals("____.pdf", arabic["fileName"])
        // Rows 38 to 60 pt hold the full name line.
        assertTrue("Arabic name starts at the right edge", inkCenter(arabic["path"] as String, 38, 60) > 0.6)
        assertTrue("English name starts at the left edge", inkCenter(cv["path"] as String, 38, 60) < 0.4)
        assertEquals(1, arabic["pageCount"])
        assertEquals("INVALID_ARGS", export("exportCareerCvPdf", null).errorCode)
    }
}
