/*
 * Renders a CV described by a nested map into a PDF with Android's PdfDocument and saves it under
 * the app's files directory, returning the file's path, name, page count and byte size.
 * generateCvPdf reads the spec, draws an optional photo and header block, then walks sections,
 * their plain lines, and their entries with bullets from top to bottom. The vertical cursor,
 * current page, canvas and page number sit in Kotlin Ref holders, so ensureSpace can finish a page
 * and swap in a new one partway through the loops. Each text block is first measured with
 * buildLayout and then positioned with drawLayout.
 */
package com.sydetro.sydetro_app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class SydetroCvPdfGenerator {
    /**
     * Single shared instance; the private constructor keeps callers from creating others.
     */
    public static final SydetroCvPdfGenerator INSTANCE = new SydetroCvPdfGenerator();
    /**
     * 595 by 842 points is the A4 page size in PDF units.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final float MARGIN_X = 40.0f;
    /**
     * Width between the side margins: 595 - 2 × 40 = 515.
     */
    private static final float CONTENT_WIDTH = 515.0f;

    private SydetroCvPdfGenerator() {
    }

    /**
     * Wraps text to the given width and returns a layout whose height is known before drawing,
     * which the page-break checks rely on. Line spacing adds 1.5 points and multiplies by 1.15.
     * With padding off, the height covers only the lines themselves. A fractional width is
     * truncated and floored at 10, so 9.6 becomes 10.
     */
    private StaticLayout buildLayout(String text, float width, float textSize, int color, boolean bold, boolean isArabic) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // ALIGN_NORMAL follows the text direction, so Arabic starts at the right edge.
        int layoutWidth = (int) width;
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth < 10 ? 10 : layoutWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setTextDirection(isArabic ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR).setLineSpacing(1.5f, 1.15f).setIncludePad(false).build();
    }

    /**
     * A StaticLayout always draws at the canvas origin, so the canvas is shifted to put the
     * layout's top-left corner at (x, y). save and restore stop that shift from carrying over to
     * later drawing.
     */
    private void drawLayout(Canvas canvas, StaticLayout layout, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    // Starts a new page when the next block would run past the bottom margin.
    private static void ensureSpace(Ref.FloatRef cursorY, PdfDocument document, Ref.ObjectRef<PdfDocument.Page> page, Ref.IntRef pageNumber, Ref.ObjectRef<Canvas> canvas, float extraHeight) {
        // 798 leaves a 44-point bottom margin on the 842-point page. For example, a cursor at 780
        // with a 25-point block gives 805, which starts a new page, and the cursor resets to the
        // same 38-point top used on page one.
        if (cursorY.element + extraHeight > 798.0f) {
            document.finishPage(page.element);
            pageNumber.element++;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber.element).create();
            PdfDocument.Page newPage = document.startPage(info);
            page.element = newPage;
            canvas.element = newPage.getCanvas();
            cursorY.element = 38.0f;
        }
    }

    /**
     * Keys that are missing or of the wrong type fall back to defaults instead of failing. Any
     * IOException comes from writing the file.
     */
    public final Map<String, Object> generateCvPdf(Context context, Map<String, ? extends Object> spec) throws IOException {
        // Only an actual Boolean true enables Arabic; a string such as "true" does not.
        boolean isArabic = Objects.equals(spec.get("isArabic"), Boolean.TRUE);
        Object templateValue = spec.get("template");
        String template = templateValue != null ? templateValue.toString() : null;
        if (template == null) {
            template = "classicExecutive";
        }
        Object fileNameValue = spec.get("fileName");
        String fileName = fileNameValue != null ? fileNameValue.toString() : null;
        if (fileName == null) {
            fileName = "SYDETRO_CV.pdf";
        }
        // Every character other than ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "My CV.pdf" becomes "My_CV.pdf". Slashes are replaced too, so the name
        // cannot point into a subdirectory.
        String safeName = Pattern.compile("[^a-zA-Z0-9._-]").matcher(fileName).replaceAll("_");
        Object fullNameValue = spec.get("fullName");
        String fullName = fullNameValue != null ? fullNameValue.toString() : null;
        if (fullName == null) {
            fullName = "";
        }
        Object headlineValue = spec.get("headline");
        String headline = headlineValue != null ? headlineValue.toString() : null;
        if (headline == null) {
            headline = "";
        }
        Object contactLineValue = spec.get("contactLine");
        String contactLine = contactLineValue != null ? contactLineValue.toString() : null;
        if (contactLine == null) {
            contactLine = "";
        }
        boolean includePhoto = Objects.equals(spec.get("includePhoto"), Boolean.TRUE);
        Object photoPathValue = spec.get("photoPath");
        String photoPath = photoPathValue != null ? photoPathValue.toString() : null;
        if (photoPath == null) {
            photoPath = "";
        }
        Object sectionsValue = spec.get("sections");
        // List items that are not maps are dropped silently; the same filtering is applied to
        // entries below.
        List sectionsList = sectionsValue instanceof List ? (List) sectionsValue : null;
        List sections = Collections.emptyList();
        if (sectionsList != null) {
            sections = new ArrayList();
            for (Object item : sectionsList) {
                Map sectionMap = item instanceof Map ? (Map) item : null;
                if (sectionMap != null) {
                    sections.add(sectionMap);
                }
            }
        }
        // The classic palette is the default, so any unrecognised template name also uses it.
        int primaryColor = Color.parseColor("#1C1C1C");
        int accentColor = Color.parseColor("#242424");
        if (template.equals("technicalEngineering")) {
            primaryColor = Color.parseColor("#0F172A");
            accentColor = Color.parseColor("#1D4ED8");
        } else if (template.equals("modernMinimal")) {
            primaryColor = Color.parseColor("#18181B");
            accentColor = Color.parseColor("#3F3F46");
        }
        int bodyColor = Color.parseColor("#27272A");
        int mutedColor = Color.parseColor("#52525B");
        int ruleColor = Color.parseColor("#D4D4D8");
        PdfDocument document = new PdfDocument();
        // Page state is held in Ref objects because ensureSpace must replace the page and canvas
        // that this method keeps using.
        Ref.IntRef pageNumber = new Ref.IntRef();
        pageNumber.element = 1;
        Ref.ObjectRef<PdfDocument.Page> page = new Ref.ObjectRef<>();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber.element).create();
        PdfDocument.Page firstPage = document.startPage(pageInfo);
        page.element = firstPage;
        Ref.ObjectRef<Canvas> canvas = new Ref.ObjectRef<>();
        canvas.element = firstPage.getCanvas();
        Ref.FloatRef cursorY = new Ref.FloatRef();
        cursorY.element = 38.0f;
        // A photo is used only when requested, given a non-blank path, and that file exists.
        boolean hasPhoto = includePhoto && !StringsKt.isBlank(photoPath) && new File(photoPath).exists();
        // With a photo, the header text narrows by 68 points: the 56-point photo plus a 12-point
        // gap. In Arabic the photo sits on the left, so the text also shifts right by 68.
        float headerTextWidth = hasPhoto ? 447.0f : CONTENT_WIDTH;
        float headerStartX = MARGIN_X;
        if (hasPhoto && isArabic) {
            headerStartX = MARGIN_X + 68.0f;
        }
        if (hasPhoto) {
            // The photo is optional; if it cannot be decoded or drawn the header is laid out without it.
            try {
                Bitmap bmp = BitmapFactory.decodeFile(photoPath);
                if (bmp != null) {
                    // The photo goes at the left margin (x = 40) for Arabic, or against the right
                    // margin at 595 - 40 - 56 = 499. The whole bitmap is stretched into a 56-point
                    // square without keeping its aspect ratio.
                    float x = isArabic ? MARGIN_X : PAGE_WIDTH - MARGIN_X - 56.0f;
                    RectF destRect = new RectF(x, cursorY.element, x + 56.0f, cursorY.element + 56.0f);
                    canvas.element.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), destRect, new Paint(Paint.ANTI_ALIAS_FLAG));
                    // The bitmap is released right after drawing because only its drawn pixels are
                    // needed.
                    bmp.recycle();
                }
            } catch (Exception e) {
            }
        }
        if (!StringsKt.isBlank(fullName)) {
            // Header blocks are drawn without page-break checks; they all fall at the top of the
            // first page.
            StaticLayout nameLayout = buildLayout(fullName, headerTextWidth, template.equals("classicExecutive") ? 20.0f : 18.5f, primaryColor, true, isArabic);
            drawLayout(canvas.element, nameLayout, headerStartX, cursorY.element);
            cursorY.element += nameLayout.getHeight() + 3.0f;
        }
        if (!StringsKt.isBlank(headline)) {
            StaticLayout headlineLayout = buildLayout(headline, headerTextWidth, 12.0f, accentColor, true, isArabic);
            drawLayout(canvas.element, headlineLayout, headerStartX, cursorY.element);
            cursorY.element += headlineLayout.getHeight() + 4.0f;
        }
        if (!StringsKt.isBlank(contactLine)) {
            StaticLayout contactLayout = buildLayout(contactLine, headerTextWidth, 9.5f, mutedColor, false, isArabic);
            drawLayout(canvas.element, contactLayout, headerStartX, cursorY.element);
            cursorY.element += contactLayout.getHeight() + 8.0f;
        }
        // With a photo, the rule is pushed to at least 102 = 38 + 56 + 8, so it never crosses the
        // bottom of the photo even when the header text is short.
        if (hasPhoto && cursorY.element < 102.0f) {
            cursorY.element = 102.0f;
        }
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(accentColor);
        // The modernMinimal template gets a thinner header rule; every other template gets 1.5.
        headerPaint.setStrokeWidth(template.equals("modernMinimal") ? 0.8f : 1.5f);
        float lineY = cursorY.element;
        canvas.element.drawLine(MARGIN_X, lineY, PAGE_WIDTH - MARGIN_X, lineY, headerPaint);
        cursorY.element += 14.0f;
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(ruleColor);
        linePaint.setStrokeWidth(0.7f);
        Iterator sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {
            Map section = (Map) sectionIterator.next();
            Object titleValue = section.get("title");
            String title = titleValue != null ? titleValue.toString() : null;
            if (title == null) {
                title = "";
            }
            Object entriesValue = section.get("entries");
            List entriesList = entriesValue instanceof List ? (List) entriesValue : null;
            List entries = Collections.emptyList();
            if (entriesList != null) {
                entries = new ArrayList();
                for (Object item : entriesList) {
                    Map entryMap = item instanceof Map ? (Map) item : null;
                    if (entryMap != null) {
                        entries.add(entryMap);
                    }
                }
            }
            Object linesValue = section.get("lines");
            List linesList = linesValue instanceof List ? (List) linesValue : null;
            List lines = Collections.emptyList();
            if (linesList != null) {
                lines = new ArrayList();
                for (Object item : linesList) {
                    String lineText = item != null ? item.toString() : null;
                    if (lineText != null) {
                        lines.add(lineText);
                    }
                }
            }
            // A section with neither lines nor entries is skipped entirely, title included.
            if (entries.isEmpty() && lines.isEmpty()) {
                continue;
            }
            // A fixed 34 points is reserved for the title and its rule, so a title is not left
            // alone at the very bottom of a page.
            ensureSpace(cursorY, document, page, pageNumber, canvas, 34.0f);
            // Locale.ROOT keeps uppercasing independent of the device language. Arabic titles are
            // left as they are.
            if (!isArabic) {
                title = title.toUpperCase(Locale.ROOT);
            }
            StaticLayout titleLayout = buildLayout(title, CONTENT_WIDTH, 11.0f, accentColor, true, isArabic);
            drawLayout(canvas.element, titleLayout, MARGIN_X, cursorY.element);
            cursorY.element += titleLayout.getHeight() + 3.0f;
            canvas.element.drawLine(MARGIN_X, cursorY.element, PAGE_WIDTH - MARGIN_X, cursorY.element, linePaint);
            cursorY.element += 7.0f;
            // A section's plain lines are always drawn before its entries, whatever order the spec
            // gives them in.
            Iterator lineIterator = lines.iterator();
            while (lineIterator.hasNext()) {
                StaticLayout lineLayout = buildLayout((String) lineIterator.next(), CONTENT_WIDTH, 10.0f, bodyColor, false, isArabic);
                // The block is measured before the check, so ensureSpace can test its real height
                // against the page bottom.
                ensureSpace(cursorY, document, page, pageNumber, canvas, lineLayout.getHeight() + 5.0f);
                drawLayout(canvas.element, lineLayout, MARGIN_X, cursorY.element);
                cursorY.element += lineLayout.getHeight() + 4.0f;
            }
            Iterator entryIterator = entries.iterator();
            while (entryIterator.hasNext()) {
                Map entry = (Map) entryIterator.next();
                Object entryTitleValue = entry.get("title");
                String entryTitle = entryTitleValue != null ? entryTitleValue.toString() : null;
                if (entryTitle == null) {
                    entryTitle = "";
                }
                Object subtitleValue = entry.get("subtitle");
                String subtitle = subtitleValue != null ? subtitleValue.toString() : null;
                if (subtitle == null) {
                    subtitle = "";
                }
                Object dateValue = entry.get("date");
                String date = dateValue != null ? dateValue.toString() : null;
                if (date == null) {
                    date = "";
                }
                Object bulletsValue = entry.get("bullets");
                List bulletsList = bulletsValue instanceof List ? (List) bulletsValue : null;
                List bullets = Collections.emptyList();
                if (bulletsList != null) {
                    bullets = new ArrayList();
                    for (Object item : bulletsList) {
                        String bulletText = item != null ? item.toString() : null;
                        if (bulletText != null) {
                            bullets.add(bulletText);
                        }
                    }
                }
                // Title and date joined, skipping blank parts.
                List<String> metaCandidates = Arrays.asList(entryTitle, date);
                List<String> metaParts = new ArrayList<>();
                for (String part : metaCandidates) {
                    if (!StringsKt.isBlank(part)) {
                        metaParts.add(part);
                    }
                }
                // For example, a title "Engineer" and a date "2020" give "Engineer  |  2020". A
                // blank part is left out, and if both are blank no meta line is drawn.
                String metaLine = String.join("  |  ", metaParts);
                if (!StringsKt.isBlank(metaLine)) {
                    StaticLayout metaLayout = buildLayout(metaLine, CONTENT_WIDTH, 10.5f, primaryColor, true, isArabic);
                    // This asks for 16 points beyond the meta text, more than the 2 it then
                    // advances, so a heading landing near the bottom moves to the next page.
                    ensureSpace(cursorY, document, page, pageNumber, canvas, metaLayout.getHeight() + 16.0f);
                    drawLayout(canvas.element, metaLayout, MARGIN_X, cursorY.element);
                    cursorY.element += metaLayout.getHeight() + 2.0f;
                }
                if (!StringsKt.isBlank(subtitle)) {
                    StaticLayout subtitleLayout = buildLayout(subtitle, CONTENT_WIDTH, 9.5f, mutedColor, false, isArabic);
                    ensureSpace(cursorY, document, page, pageNumber, canvas, subtitleLayout.getHeight() + 4.0f);
                    drawLayout(canvas.element, subtitleLayout, MARGIN_X, cursorY.element);
                    cursorY.element += subtitleLayout.getHeight() + 3.0f;
                }
                Iterator bulletIterator = bullets.iterator();
                while (bulletIterator.hasNext()) {
                    // The bullet width is 505, ten less than the content width. Left-to-right text
                    // is indented 8 points. Right-to-left text starts at the margin and is aligned
                    // to the layout's right edge at 545, 10 points inside the right margin.
                    StaticLayout bulletLayout = buildLayout("• " + bulletIterator.next(), 505.0f, 9.8f, bodyColor, false, isArabic);
                    ensureSpace(cursorY, document, page, pageNumber, canvas, bulletLayout.getHeight() + 4.0f);
                    float startX = isArabic ? MARGIN_X : MARGIN_X + 8.0f;
                    drawLayout(canvas.element, bulletLayout, startX, cursorY.element);
                    cursorY.element += bulletLayout.getHeight() + 2.5f;
                }
                // Entries are separated by 5 points and sections by 6, added below.
                cursorY.element += 5.0f;
            }
            cursorY.element += 6.0f;
        }
        // The last page is still open and must be finished before writing. pageNumber now equals
        // the number of pages started.
        document.finishPage(page.element);
        // External app-specific storage is preferred; getExternalFilesDir returns null when it is
        // unavailable, and internal storage is used instead.
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        File dir = new File(baseDir, "cv_exports");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the folder could not be made, opening the
            // stream below throws.
            dir.mkdirs();
        }
        // An existing file with the same sanitised name is overwritten.
        File file = new File(dir, safeName);
        // The document is closed whether or not the file could be opened and written.
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                document.writeTo(stream);
            } catch (Throwable th) {
                // On a write failure, closeFinally closes the stream, attaches any close error to
                // the original exception, and the original is rethrown.
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(stream, th);
                }
            }
            // The stream is closed here only on the success path; the failure path closed it
            // above.
            stream.close();
        } finally {
            document.close();
        }
        // The byte size is read from the written file and narrowed to an int.
        return MapsKt.mapOf(new Pair<>("path", file.getAbsolutePath()), new Pair<>("fileName", file.getName()), new Pair<>("pageCount", pageNumber.element), new Pair<>("byteSize", (int) file.length()));
    }
}
