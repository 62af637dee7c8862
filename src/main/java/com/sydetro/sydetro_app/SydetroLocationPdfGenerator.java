/*
 * Lays out a daily location report as a multi-page PDF and writes it into the app cache directory.
 * generateDailyReport reads loosely typed values from a map and draws, top to bottom, a full
 * header, an optional summary card, a timeline of entry cards or a placeholder card, and an
 * optional disclaimer. The vertical cursor, the current page, its canvas and the page number live
 * in mutable holder cells shared with ensureSpace. ensureSpace closes the page and opens a
 * continuation page when the next block would not fit. Every block measures its StaticLayouts
 * first, so its height is known before ensureSpace is asked.
 */
package com.sydetro.sydetro_app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.internal.Ref;

public final class SydetroLocationPdfGenerator {

    /**
     * Single shared instance. The static ensureSpace reaches the drawing helpers through it, and
     * generateDailyReport calls them through it as well.
     */
    public static final SydetroLocationPdfGenerator INSTANCE = new SydetroLocationPdfGenerator();

    /**
     * Page size passed to every PageInfo and used to span the header bands and to centre the
     * footer.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final float MARGIN_X = 36f;
    /**
     * Usable width between the side margins: 595 - 2 * 36 = 523.
     */
    private static final float CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN_X;
    /**
     * Baseline of the footer text; ensureSpace keeps content above FOOTER_Y - 24 = 790.
     */
    private static final float FOOTER_Y = 814f;

    private SydetroLocationPdfGenerator() {
    }

    /**
     * Wraps text into a layout at the given width, with a fresh paint on each call so callers
     * never share paint state. Its getHeight is what the card-sizing code adds up before anything
     * is drawn.
     */
    private StaticLayout buildTextLayout(
            String text,
            float width,
            float textSize,
            int color,
            boolean bold,
            boolean isArabic
    ) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        // Widths below 50 are raised to 50, so a tiny or negative width still yields a usable
        // layout; a width of 30.7 becomes 50, while 523 stays 523.
        int layoutWidth = Math.max((int) width, 50);
        // Line spacing adds 2 units and scales by 1.15. Direction follows the first strong
        // character, and text with none (digits, punctuation) falls back to right-to-left only in
        // Arabic reports.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(2f, 1.15f)
                .setIncludePad(false)
                .setTextDirection(
                        isArabic
                                ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                                : TextDirectionHeuristics.FIRSTSTRONG_LTR
                )
                .build();
    }

    /**
     * Draws a card as a filled rounded rectangle and then a thin outline on top; drawing the fill
     * second would cover the inner half of the stroke.
     */
    private void drawCardBox(
            Canvas canvas,
            float x,
            float y,
            float width,
            float height,
            int fillColor,
            int strokeColor
    ) {
        RectF rect = new RectF(x, y, x + width, y + height);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(fillColor);
        fill.setStyle(Paint.Style.FILL);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(strokeColor);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(0.8f);
        canvas.drawRoundRect(rect, 8f, 8f, fill);
        canvas.drawRoundRect(rect, 8f, 8f, stroke);
    }

    /**
     * Draws text, wrapped if it is wider than width, with its top-left at (x, y);
     * save/translate/restore keeps the shift from leaking into later drawing.
     */
    private void drawSingleLine(
            Canvas canvas,
            String text,
            float x,
            float y,
            float width,
            float textSize,
            int color,
            boolean bold,
            boolean isArabic
    ) {
        StaticLayout layout = buildTextLayout(text, width, textSize, color, bold, isArabic);
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Paints a 96-unit dark band across the first page with three text rows inside it, and returns
     * 112 as the first free y so content starts 16 units below the band.
     */
    private float drawFullHeader(
            Canvas canvas,
            boolean isArabic,
            String dateLabel,
            String weekday,
            String generatedAt
    ) {
        Paint bandPaint = new Paint();
        bandPaint.setColor(Color.parseColor("#101A2C"));
        bandPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, PAGE_WIDTH, 96, bandPaint);

        String title = isArabic
                ? "SYDETRO — سجل المواقع والتنقلات"
                : "SYDETRO — Location & Movement History";
        // With no weekday the subtitle is just the date label, so no leading separator appears.
        String subtitle = weekday.length() > 0 ? weekday + " • " + dateLabel : dateLabel;
        String generatedLine = isArabic
                ? "تاريخ الإنشاء: " + generatedAt
                : "Generated: " + generatedAt;

        drawSingleLine(canvas, title, MARGIN_X, 18f, CONTENT_WIDTH, 16f, Color.WHITE, true, isArabic);
        drawSingleLine(canvas, subtitle, MARGIN_X, 46f, CONTENT_WIDTH, 11.5f, Color.parseColor("#CBD5E1"), false, isArabic);
        drawSingleLine(canvas, generatedLine, MARGIN_X, 68f, CONTENT_WIDTH, 9.5f, Color.parseColor("#94A3B8"), false, isArabic);

        return 112f;
    }

    /**
     * Thinner band for later pages, holding one combined line; returns 58, which is the 44-unit
     * band plus a 14-unit gap.
     */
    private float drawContinuationHeader(Canvas canvas, boolean isArabic, String dateLabel, String weekday) {
        Paint bandPaint = new Paint();
        bandPaint.setColor(Color.parseColor("#101A2C"));
        bandPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, PAGE_WIDTH, 44, bandPaint);

        // As on the first page, no weekday leaves just the date label, with no leading separator.
        String subtitle = weekday.length() > 0 ? weekday + " • " + dateLabel : dateLabel;
        String line = isArabic
                ? "SYDETRO — سجل المواقع والتنقلات (" + subtitle + ")"
                : "SYDETRO — Location History (" + subtitle + ")";

        drawSingleLine(canvas, line, MARGIN_X, 14f, CONTENT_WIDTH, 11f, Color.WHITE, true, isArabic);
        return 58f;
    }

    /**
     * Draws the page label centred at PAGE_WIDTH / 2 = 297.5 on the FOOTER_Y baseline. It is
     * called once per page, either by ensureSpace before a page is finished or at the end of
     * generateDailyReport.
     */
    private void drawFooter(Canvas canvas, boolean isArabic, int pageNumber) {
        String footer = isArabic
                ? "SYDETRO — محلي بالكامل على جهازك • صفحة " + pageNumber
                : "SYDETRO — Processed locally on-device • Page " + pageNumber;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#94A3B8"));
        paint.setTextSize(9f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(footer, PAGE_WIDTH / 2f, FOOTER_Y, paint);
    }

    // Starts a new page when the next block would run into the footer area.
    private static void ensureSpace(
            Ref.FloatRef yRef,
            Ref.ObjectRef<Canvas> canvasRef,
            boolean isArabic,
            Ref.IntRef pageNum,
            PdfDocument document,
            Ref.ObjectRef<PdfDocument.Page> pageRef,
            String dateLabel,
            String weekday,
            float needed
    ) {
        // Example: with y = 700 and needed = 100, 800 > 790, so a new page starts and y becomes
        // 58; with needed = 80 the block fits on the current page.
        if (yRef.element + needed > FOOTER_Y - 24f) {
            // The footer is drawn before finishPage, because a finished page's canvas can no
            // longer be drawn on.
            INSTANCE.drawFooter(canvasRef.element, isArabic, pageNum.element);
            document.finishPage(pageRef.element);
            // Incremented before the next PageInfo is built, so the new page and its footer carry
            // the same number.
            pageNum.element += 1;
            PdfDocument.PageInfo nextInfo = new PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH,
                    PAGE_HEIGHT,
                    pageNum.element
            ).create();
            PdfDocument.Page nextPage = document.startPage(nextInfo);
            pageRef.element = nextPage;
            // Callers re-read canvasRef.element after every ensureSpace call; a canvas cached before
            // the call would still point at the finished page.
            canvasRef.element = nextPage.getCanvas();
            yRef.element = INSTANCE.drawContinuationHeader(canvasRef.element, isArabic, dateLabel, weekday);
        }
    }

    /**
     * Renders the daily location report as a PDF in the cache directory and returns its absolute path.
     */
    public String generateDailyReport(Context context, Map<String, ?> report) throws IOException {
        // Only a real Boolean true selects Arabic; a missing key or the string "true" gives
        // English.
        boolean isArabic = Objects.equals(report.get("isArabic"), true);
        String dateIso = report.get("dateIso") != null ? report.get("dateIso").toString() : "unknown";
        // dateLabel falls back to dateIso, which itself falls back to "unknown".
        String dateLabel = report.get("dateLabel") != null ? report.get("dateLabel").toString() : dateIso;
        String weekday = report.get("weekday") != null ? report.get("weekday").toString() : "";
        String generatedAt = report.get("generatedAt") != null ? report.get("generatedAt").toString() : "";
        Object summaryObj = report.get("summaryLines");
        // Null items are dropped and every other item becomes text through toString, so a list of
        // numbers still prints.
        List<String> summaryLines = (summaryObj instanceof List)
                ? (List<String>) ((List<?>) summaryObj).stream()
                .map(item -> item == null ? null : item.toString())
                .filter(item -> item != null)
                .collect(java.util.stream.Collectors.toList())
                : java.util.Collections.emptyList();
        Object entriesObj = report.get("entries");
        List<Map<String, Object>> entries = new java.util.ArrayList<>();
        if (entriesObj instanceof List) {
            for (Object item : (List<?>) entriesObj) {
                // Items that are not maps are skipped silently; the keys are only cast, not
                // checked.
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entry = (Map<String, Object>) item;
                    entries.add(entry);
                }
            }
        }
        String disclaimer = report.get("disclaimer") != null ? report.get("disclaimer").toString() : "";

        // The document stays open across all pages and is written and closed only at the end.
        PdfDocument document = new PdfDocument();
        Ref.IntRef pageNum = new Ref.IntRef();
        pageNum.element = 1;

        Ref.ObjectRef<PdfDocument.Page> pageRef = new Ref.ObjectRef<>();
        Ref.ObjectRef<Canvas> canvasRef = new Ref.ObjectRef<>();
        PdfDocument.PageInfo firstInfo = new PdfDocument.PageInfo.Builder(
                PAGE_WIDTH,
                PAGE_HEIGHT,
                pageNum.element
        ).create();
        // Exactly one page is open at a time: this one until ensureSpace swaps it, and after that
        // whichever page pageRef holds.
        PdfDocument.Page firstPage = document.startPage(firstInfo);
        pageRef.element = firstPage;
        canvasRef.element = firstPage.getCanvas();

        Ref.FloatRef yRef = new Ref.FloatRef();
        yRef.element = INSTANCE.drawFullHeader(
                canvasRef.element,
                isArabic,
                dateLabel,
                weekday,
                generatedAt
        );



        if (!summaryLines.isEmpty()) {
            String summaryTitle = isArabic ? "ملخص اليوم" : "Daily Summary";
            String summaryBody = String.join("\n", summaryLines);
            float summaryInnerWidth = CONTENT_WIDTH - 24f;
            StaticLayout summaryLayout = INSTANCE.buildTextLayout(
                    summaryBody,
                    summaryInnerWidth,
                    10.5f,
                    Color.parseColor("#334155"),
                    false,
                    isArabic
            );
            // Box height = 20 + 14 of top space for the title, plus the body height, plus 14 of
            // bottom padding. For a 60-unit body that is 108, and ensureSpace is asked for 120 to
            // include the 12 extra units after the box.
            float summaryBoxHeight = 20f + 14f + summaryLayout.getHeight() + 14f;

            ensureSpace(yRef, canvasRef, isArabic, pageNum, document, pageRef, dateLabel, weekday, summaryBoxHeight + 12f);
            INSTANCE.drawCardBox(
                    canvasRef.element,
                    MARGIN_X,
                    yRef.element,
                    CONTENT_WIDTH,
                    summaryBoxHeight,
                    Color.parseColor("#F8FAFC"),
                    Color.parseColor("#CBD5E1")
            );
            // The title sits 10 units into the box and the body 30 units in, both inset 12 from
            // the left edge, matching summaryInnerWidth = 523 - 24 = 499.
            INSTANCE.drawSingleLine(
                    canvasRef.element,
                    summaryTitle,
                    MARGIN_X + 12f,
                    yRef.element + 10f,
                    summaryInnerWidth,
                    12f,
                    Color.parseColor("#101A2C"),
                    true,
                    isArabic
            );
            canvasRef.element.save();
            canvasRef.element.translate(MARGIN_X + 12f, yRef.element + 30f);
            summaryLayout.draw(canvasRef.element);
            canvasRef.element.restore();
            // Moves the cursor past the box plus a 14-unit gap.
            yRef.element += summaryBoxHeight + 14f;
        }

        // Timeline title
        ensureSpace(yRef, canvasRef, isArabic, pageNum, document, pageRef, dateLabel, weekday, 32f);
        String timelineTitle = isArabic
                ? "الخط الزمني للتنقلات (من الأقدم إلى الأحدث)"
                : "Chronological Timeline (Oldest to Newest)";
        INSTANCE.drawSingleLine(
                canvasRef.element,
                timelineTitle,
                MARGIN_X,
                yRef.element,
                CONTENT_WIDTH,
                12.5f,
                Color.parseColor("#101A2C"),
                true,
                isArabic
        );
        // Advances past the title row by a fixed 22 units; the title's wrapped height is not
        // measured here.
        yRef.element += 22f;

        // With no usable entries, a single placeholder card replaces the timeline.
        if (entries.isEmpty()) {
            String emptyText = isArabic
                    ? "لا توجد أماكن أو رحلات مسجلة لهذا اليوم."
                    : "No recognized places or trips were recorded for this date.";
            StaticLayout emptyLayout = INSTANCE.buildTextLayout(
                    emptyText,
                    CONTENT_WIDTH - 24f,
                    11f,
                    Color.parseColor("#64748B"),
                    false,
                    isArabic
            );
            // Leaves 12 units of padding above and below the text; the text is also inset 12 from
            // the left.
            float emptyBoxHeight = emptyLayout.getHeight() + 24f;
            ensureSpace(yRef, canvasRef, isArabic, pageNum, document, pageRef, dateLabel, weekday, emptyBoxHeight);
            INSTANCE.drawCardBox(
                    canvasRef.element,
                    MARGIN_X,
                    yRef.element,
                    CONTENT_WIDTH,
                    emptyBoxHeight,
                    Color.parseColor("#F8FAFC"),
                    Color.parseColor("#E2E8F0")
            );
            canvasRef.element.save();
            canvasRef.element.translate(MARGIN_X + 12f, yRef.element + 12f);
            emptyLayout.draw(canvasRef.element);
            canvasRef.element.restore();
            yRef.element += emptyBoxHeight + 12f;
        } else {
            for (int i = 0; i < entries.size(); i++) {
                Map<String, Object> entry = entries.get(i);
                // A missing type counts as a place; only the exact string "trip" selects the trip
                // colours.
                String type = entry.get("type") != null ? entry.get("type").toString() : "place";
                String title = entry.get("title") != null ? entry.get("title").toString() : "";
                String subtitle = entry.get("subtitle") != null ? entry.get("subtitle").toString() : "";
                String details = entry.get("details") != null ? entry.get("details").toString() : "";
                String badge = entry.get("badge") != null ? entry.get("badge").toString() : "";

                boolean isTrip = type.equals("trip");
                int cardFill = isTrip ? Color.parseColor("#F1F5F9") : Color.WHITE;
                int cardStroke = isTrip ? Color.parseColor("#94A3B8") : Color.parseColor("#CBD5E1");
                int accentColor = isTrip ? Color.parseColor("#0284C7") : Color.parseColor("#101A2C");

                // The badge is appended after a spaced bullet, so title "Home" with badge "2h"
                // becomes "Home  •  2h"; an empty badge leaves the title unchanged.
                String accentTitle = badge.length() > 0 ? title + "  •  " + badge : title;

                // 523 - 28 = 495: the text column starts 14 in from the card's left edge and
                // leaves the same room on the right.
                float innerWidth = CONTENT_WIDTH - 28f;
                StaticLayout titleLayout = INSTANCE.buildTextLayout(
                        accentTitle,
                        innerWidth,
                        11.5f,
                        accentColor,
                        true,
                        isArabic
                );
                // Stays null for an empty subtitle, so neither its height nor its 4-unit gap is
                // counted and nothing is drawn for it.
                StaticLayout subtitleLayout = null;
                if (subtitle.length() > 0) {
                    subtitleLayout = INSTANCE.buildTextLayout(
                            subtitle,
                            innerWidth,
                            10f,
                            Color.parseColor("#475569"),
                            false,
                            isArabic
                    );
                }
                StaticLayout detailsLayout = INSTANCE.buildTextLayout(
                        details,
                        innerWidth,
                        10f,
                        Color.parseColor("#334155"),
                        false,
                        isArabic
                );

                // Height = 10 of top padding + title + 4, plus subtitle + 4 when present, plus
                // details + 16 of bottom padding. For example, title 15, no subtitle and details
                // 30 give 75, and ensureSpace is asked for 93.
                float boxHeight = 10f + titleLayout.getHeight() + 4f;
                if (subtitleLayout != null) {
                    boxHeight += subtitleLayout.getHeight() + 4f;
                }
                boxHeight += detailsLayout.getHeight() + 16f;

                ensureSpace(yRef, canvasRef, isArabic, pageNum, document, pageRef, dateLabel, weekday, boxHeight + 18f);
                INSTANCE.drawCardBox(
                        canvasRef.element,
                        MARGIN_X,
                        yRef.element,
                        CONTENT_WIDTH,
                        boxHeight,
                        cardFill,
                        cardStroke
                );

                // Accent bar on the leading edge to indicate row type
                Paint accentPaint = new Paint();
                accentPaint.setColor(accentColor);
                accentPaint.setStyle(Paint.Style.FILL);
                // The 4-unit bar hugs the leading edge: x 36 to 40 for left-to-right, 555 to 559
                // for Arabic, inset 4 from the card's top and bottom.
                float alignEdgeX = isArabic ? (MARGIN_X + CONTENT_WIDTH - 4f) : MARGIN_X;
                canvasRef.element.drawRoundRect(
                        new RectF(alignEdgeX, yRef.element + 4f, alignEdgeX + 4f, yRef.element + boxHeight - 4f),
                        2f, 2f, accentPaint
                );

                // Text rows are stacked with the same offsets used to compute boxHeight, so they
                // fill the card exactly; text x stays at MARGIN_X + 14 in both directions.
                float textStartY = yRef.element + 10f;
                canvasRef.element.save();
                canvasRef.element.translate(MARGIN_X + 14f, textStartY);
                titleLayout.draw(canvasRef.element);
                canvasRef.element.restore();
                textStartY += titleLayout.getHeight() + 4f;

                if (subtitleLayout != null) {
                    canvasRef.element.save();
                    canvasRef.element.translate(MARGIN_X + 14f, textStartY);
                    subtitleLayout.draw(canvasRef.element);
                    canvasRef.element.restore();
                    textStartY += subtitleLayout.getHeight() + 4f;
                }

                canvasRef.element.save();
                canvasRef.element.translate(MARGIN_X + 14f, textStartY);
                detailsLayout.draw(canvasRef.element);
                canvasRef.element.restore();

                // Moves the cursor past the card plus a 4-unit gap.
                yRef.element += boxHeight + 4f;

                // A down arrow in a 16-unit strip is drawn only between cards, never after the
                // last one; it gets no ensureSpace call of its own and uses the room reserved with
                // the card above it.
                if (i < entries.size() - 1) {
                    Paint arrowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    arrowPaint.setColor(Color.parseColor("#64748B"));
                    arrowPaint.setTextSize(12f);
                    arrowPaint.setTextAlign(Paint.Align.CENTER);
                    canvasRef.element.drawText("↓", PAGE_WIDTH / 2f, yRef.element + 11f, arrowPaint);
                    yRef.element += 16f;
                }
            }
        }

        // The disclaimer is plain text with no card, laid out at the full content width.
        if (disclaimer.length() > 0) {
            StaticLayout disclaimerLayout = INSTANCE.buildTextLayout(
                    disclaimer,
                    CONTENT_WIDTH,
                    9f,
                    Color.parseColor("#64748B"),
                    false,
                    isArabic
            );
            // Reserves the layout height plus 14. The cursor then moves 8 down before drawing and
            // is not advanced afterwards, since only the footer follows.
            ensureSpace(yRef, canvasRef, isArabic, pageNum, document, pageRef, dateLabel, weekday, disclaimerLayout.getHeight() + 14f);
            yRef.element += 8f;
            canvasRef.element.save();
            canvasRef.element.translate(MARGIN_X, yRef.element);
            disclaimerLayout.draw(canvasRef.element);
            canvasRef.element.restore();
        }

        // The last page's footer and finishPage must come before writeTo, which PdfDocument
        // refuses while a page is still open.
        INSTANCE.drawFooter(canvasRef.element, isArabic, pageNum.element);
        document.finishPage(pageRef.element);

        String namePrefix = "SYDETRO_Location_History";
        // Only digits and hyphens survive, so path separators and other characters never reach the
        // file name; "unknown" strips to empty and becomes "Report".
        String filenameSafeDate = dateIso.replaceAll("[^0-9\\-]", "");
        if (filenameSafeDate.length() == 0) {
            filenameSafeDate = "Report";
        }
        String fileName = namePrefix + "_" + filenameSafeDate + ".pdf";

        // The same date always gives the same name, so a new report for that date replaces the
        // earlier file in the cache directory.
        File outputFile = new File(context.getCacheDir(), fileName);
        try (FileOutputStream outStream = new FileOutputStream(outputFile)) {
            document.writeTo(outStream);
        } finally {
            document.close();
        }

        // The absolute path lets the caller find the file after this method returns.
        return outputFile.getAbsolutePath();
    }
}
