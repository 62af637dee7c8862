/*
 * Host stand-in for Android's PDF renderer (Robolectric has no PdfDocument: its startPage throws
 * "document is closed!"). Each page is a Bitmap-backed Canvas, drawn with Robolectric's native
 * graphics at twice the page's point size, and writeTo writes a valid PDF holding each finished
 * page as one image, so what the app draws ends up in the file.
 */
package com.sydetro.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // The PageInfo content rect is ignored, and drawing is rasterized at twice the point size.
        // Text and lines therefore reach the file as pixels, whereas Android keeps them as vector
        // content inside the content rect.
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
        return constructor.newInstance(canvas, pageInfo).also { current = it to bitmap }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val (open, bitmap) = checkNotNull(current) { "no page started" }
        check(open === page) { "invalid page" }
        finished.add(page.info to bitmap)
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets.add(pdf.size())
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) {
                pdf.write("stream\n".toByteArray())
                pdf.write(stream)
                pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        val kids = finished.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${finished.size} >>")
        for ((index, page) in finished.withIndex()) {
            val (info, bitmap) = page
            val first = 3 + index * 3
            val content = "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /Im0 Do Q".toByteArray()
            val image = rgbDeflated(bitmap)
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /XObject << /Im0 ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>")
            obj("<< /Length ${content.size} >>", content)
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    protected fun close() {
        // An unfinished page is not checked for here, while Android's close throws
        // IllegalStateException when a page is still open.
        closed = true
        finished.forEach { it.second.recycle() }
        finished.clear()
    }

    private fun rgbDeflated(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArrayOutputStream()
        DeflaterOutputStream(bytes).use { out ->
            val rgb = ByteArray(pixels.size * 3)
            pixels.forEachIndexed { i, p ->
                rgb[i * 3] = (p shr 16).toByte()
                rgb[i * 3 + 1] = (p shr 8).toByte()
                rgb[i * 3 + 2] = p.toByte()
            }
            out.write(rgb)
        }
        return bytes.toByteArray()
    }

    private companion object {
        const val SCALE = 2
    }
}
