/*
 * Renders an analytics report as a multi-page A4 PDF with Android's PdfDocument and writes it
 * under the app's files directory. generateAnalyticsReport reads strings and string lists from a
 * map. It draws a dark header band, then stacks section cards down the page, and ends with a
 * footer and the file write. The current y offset, canvas, page and page number live in Kotlin Ref
 * holders shared by drawSectionCard and ensureSpace. When ensureSpace finishes a page and starts
 * the next, every later draw uses the new canvas. All text goes through buildTextLayout, which
 * wraps it to a width and sets RTL direction for Arabic or LTR for English.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class SydetroAnalyticsPdfGenerator {

    /**
     * Page size in PDF points (1/72 inch), 595 by 842, the A4 size; every PageInfo below uses
     * these.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final float MARGIN_X = 36f;
    /**
     * 595 minus two 36-point margins leaves 523 points for text and cards.
     */
    private static final float CONTENT_WIDTH = PAGE_WIDTH - (MARGIN_X * 2);
    /**
     * The footer text's top sits 28 points above the page bottom, at 814; ensureSpace keeps
     * content a further 24 points above it.
     */
    private static final float FOOTER_Y = PAGE_HEIGHT - 28f;
    /**
     * Shared instance through which the static card and paging helpers reach the instance text
     * methods.
     */
    public static final SydetroAnalyticsPdfGenerator INSTANCE = new SydetroAnalyticsPdfGenerator();

    private SydetroAnalyticsPdfGenerator() {}

    /**
     * Builds a wrapped text layout in RTL or LTR mode.
     */
    private StaticLayout buildTextLayout(
        String text,
        float width,
        float textSize,
        int color,
        boolean bold,
        boolean isRtlText
    ) {
        // A new paint per layout, so the size, color and weight of one block never carry over to
        // another.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // ALIGN_NORMAL follows the text direction, so RTL text starts at the right edge.
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        // Width is truncated to whole points and held at no less than 10, so StaticLayout always
        // gets a positive width; for example 9.8 becomes 9 and then 10.
        int layoutWidth = (int) width;
        // Lines get 2 extra points plus a 1.15 multiplier; with includePad off, getHeight is just
        // the lines, which drawSectionCard adds into the card height.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth < 10 ? 10 : layoutWidth)
            .setAlignment(alignment)
            .setTextDirection(isRtlText ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
            .setLineSpacing(2f, 1.15f)
            .setIncludePad(false)
            .build();
    }

    /**
     * Draws a text block with its top left corner at the given position.
     */
    private void drawSingleLine(
        Canvas canvas,
        String text,
        float x,
        float yPos,
        float width,
        float textSize,
        int color,
        boolean bold,
        boolean isRtlText
    ) {
        // The layout is built afresh on each call, and text longer than width wraps onto further
        // lines below yPos.
        Layout layout = buildTextLayout(text, width, textSize, color, bold, isRtlText);
        // Layout draws at the origin, so the canvas is translated to the block's corner, and
        // restore puts the origin back for the next draw.
        canvas.save();
        canvas.translate(x, yPos);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws the footer of the page with its page number.
     */
    private void drawFooter(Canvas canvas, boolean isArabic, int pageIndex) {
        // The page number goes at the end, so the third page reads "... • Page 3" in English.
        String footerText = (isArabic
            ? "SYDETRO \u2014 \u0645\u062d\u0644\u064a 100% \u0639\u0644\u0649 \u062c\u0647\u0627\u0632\u0643 \u2022 \u0635\u0641\u062d\u0629 "
            : "SYDETRO \u2014 100% On-Device Private Analytics \u2022 Page ") + pageIndex;

        drawSingleLine(
            canvas,
            footerText,
            MARGIN_X,
            FOOTER_Y,
            CONTENT_WIDTH,
            9f,
            Color.parseColor("#64748B"), // slate-500
            false,
            isArabic
        );
    }

    /**
     * Draws the header band and returns the y position below it.
     */
    private float drawHeader(
        Canvas canvas,
        boolean isArabic,
        String periodTitle,
        String comparisonTitle,
        String generatedAt
    ) {
        // The band spans the full page width, ignoring the margins; its 88-point height sets where
        // content starts.
        float headerHeight = 88f;
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.parseColor("#18181B"));
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0f, 0f, PAGE_WIDTH, headerHeight, bgPaint);

        String titleText = (isArabic
            ? "\u062a\u0642\u0631\u064a\u0631 \u062a\u062d\u0644\u064a\u0644\u0627\u062a SYDETRO \u0627\u0644\u0630\u0643\u064a \u2014 "
            : "SYDETRO Intelligence Report \u2014 ") + periodTitle;
        drawSingleLine(
            canvas,
            titleText,
            MARGIN_X,
            20f,
            CONTENT_WIDTH,
            15f,
            Color.WHITE,
            true,
            isArabic
        );

        // Blank parts are dropped so the bullet separator never stands alone. The generated line
        // always keeps its label, so an empty comparison title leaves only "Generated: ..." shown.
        List<String> subTitleLines = new ArrayList<>();
        for (String line : Arrays.asList(
            comparisonTitle,
            (isArabic ? "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0625\u0646\u0634\u0627\u0621: " : "Generated: ") + generatedAt
        )) {
            if (!StringsKt.isBlank(line)) {
                subTitleLines.add(line);
            }
        }

        drawSingleLine(
            canvas,
            String.join("  \u2022  ", subTitleLines),
            MARGIN_X,
            46f,
            CONTENT_WIDTH,
            10f,
            Color.parseColor("#D4D4D8"), // zinc-300
            false,
            isArabic
        );

        // Content starts 16 points under the band, at 104.
        return headerHeight + 16f;
    }

    // Section card renderer
    private static void drawSectionCard(
        boolean isArabic,
        Ref.FloatRef y,
        Ref.ObjectRef<Canvas> canvas,
        Ref.IntRef pageIndex,
        PdfDocument document,
        Ref.ObjectRef<PdfDocument.Page> page,
        String title,
        List<String> lines,
        String accentColorHex
    ) {
        // An empty list draws nothing and leaves y unchanged, so an empty Domain KPIs list yields
        // no card.
        if (lines.isEmpty()) return;

        // Entries are joined with newlines into one layout, so each starts on a new line and long
        // ones wrap within the card's inner width of 499.
        String contentText = String.join("\n", lines);
        float textSize = 10.5f;
        float cardPaddingX = 12f;
        float cardPaddingY = 17f;

        // The body is measured before anything is drawn, because its height sets the card size and
        // whether a new page is needed.
        Layout contentLayout = INSTANCE.buildTextLayout(
            contentText,
            CONTENT_WIDTH - (cardPaddingX * 2f),
            textSize,
            Color.parseColor("#334155"), // slate-700
            false,
            isArabic
        );

        // Height is 17 points of padding top and bottom, plus the body, plus 14 for the title. For
        // example, a 60-point body gives 108; adding the 10-point gap after the card, the block
        // needs 118.
        float cardHeight = (cardPaddingY * 2f) + contentLayout.getHeight() + 14f;
        float requiredBlockHeight = cardHeight + 10f;
        // Must run before y and canvas are read below, because it may replace both with those of a
        // new page.
        ensureSpace(y, canvas, isArabic, pageIndex, document, page, requiredBlockHeight);

        // Draw card box
        Paint boxFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxFill.setColor(Color.parseColor("#F8FAFC")); // slate-50
        boxFill.setStyle(Paint.Style.FILL);
        Paint boxStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxStroke.setColor(Color.parseColor(accentColorHex));
        boxStroke.setStyle(Paint.Style.STROKE);
        boxStroke.setStrokeWidth(1f);

        RectF rect = new RectF(
            MARGIN_X,
            y.element,
            MARGIN_X + CONTENT_WIDTH,
            y.element + cardHeight
        );

        // Fill first, then stroke on the same rounded rectangle, so the accent outline stays on
        // top.
        canvas.element.drawRoundRect(rect, 8f, 8f, boxFill);
        canvas.element.drawRoundRect(rect, 8f, 8f, boxStroke);

        // Draw Section Title
        INSTANCE.drawSingleLine(
            canvas.element,
            title,
            MARGIN_X + cardPaddingX,
            y.element + (cardPaddingY - 7f),
            CONTENT_WIDTH - (cardPaddingX * 2f),
            11.5f,
            Color.parseColor("#101A2C"),
            true,
            isArabic
        );

        // Draw body text (measured & split across multiple lines of text if needed)
        canvas.element.save();
        // The body starts 29 points below the card top, under the title drawn 10 points down.
        canvas.element.translate(MARGIN_X + cardPaddingX, y.element + (cardPaddingY + 12f));
        contentLayout.draw(canvas.element);
        canvas.element.restore();

        // Moves y past the card and its 10-point gap, where the next card begins.
        y.element += requiredBlockHeight;
    }

    // Ensure there is enough vertical space, start a new page if needed
    private static void ensureSpace(
        Ref.FloatRef y,
        Ref.ObjectRef<Canvas> canvas,
        boolean isArabic,
        Ref.IntRef pageIndex,
        PdfDocument document,
        Ref.ObjectRef<PdfDocument.Page> page,
        float needed
    ) {
        // Content must end 24 points above the footer, at 790. For example, y at 700 with 118
        // needed reaches 818, so this page gets its footer and is finished, and the next page
        // takes the next number.
        if (y.element + needed > FOOTER_Y - 24f) {
            INSTANCE.drawFooter(canvas.element, isArabic, pageIndex.element);
            document.finishPage(page.element);
            pageIndex.element++;
            PdfDocument.Page newPage = document.startPage(
                new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageIndex.element).create());
            page.element = newPage;
            canvas.element = newPage.getCanvas();
            // Content on a continuation page starts at 40, since no header is drawn there.
            y.element = 40f;
        }
    }

    /**
     * Generates the analytics PDF report with Android's PdfDocument and returns the absolute path of the saved file.
     * Sections continue on new pages when needed; Arabic reports are laid out right to left.
     */
    public final String generateAnalyticsReport(Context context, Map<String, ? extends Object> data) throws IOException {
        // Only a real Boolean true selects Arabic; a missing key, the string "true" or any other
        // value gives English.
        Object isArabicValue = data.get("isArabic");
        boolean isArabic = isArabicValue != null && isArabicValue.equals(Boolean.TRUE);

        Object reportIdValue = data.get("reportId");
        String reportId;
        // A missing report id falls back to "report", giving the file
        // SYDETRO_Analytics_report.pdf.
        if (reportIdValue == null || (reportId = reportIdValue.toString()) == null) {
            reportId = "report";
        }

        Object periodTitleValue = data.get("periodTitle");
        String periodTitle;
        if (periodTitleValue == null || (periodTitle = periodTitleValue.toString()) == null) {
            // This and the text values below become empty when missing, so their labels still
            // print with nothing after them.
            periodTitle = "";
        }
        Object comparisonTitleValue = data.get("comparisonTitle");
        String comparisonTitle;
        if (comparisonTitleValue == null || (comparisonTitle = comparisonTitleValue.toString()) == null) {
            comparisonTitle = "";
        }
        Object generatedAtValue = data.get("generatedAt");
        String generatedAt;
        if (generatedAtValue == null || (generatedAt = generatedAtValue.toString()) == null) {
            generatedAt = "";
        }
        Object coverageLineValue = data.get("coverageLine");
        String coverageLine;
        if (coverageLineValue == null || (coverageLine = coverageLineValue.toString()) == null) {
            coverageLine = "";
        }
        Object achievementValue = data.get("achievement");
        String achievement;
        if (achievementValue == null || (achievement = achievementValue.toString()) == null) {
            achievement = "";
        }
        Object warningValue = data.get("warning");
        String warning;
        if (warningValue == null || (warning = warningValue.toString()) == null) {
            warning = "";
        }
        Object recommendationValue = data.get("recommendation");
        String recommendation;
        if (recommendationValue == null || (recommendation = recommendationValue.toString()) == null) {
            recommendation = "";
        }

        // Shared immutable empty list used when a list key is absent or its value is not a List.
        List<String> emptyList = Collections.emptyList();

        Object domainKpisValue = data.get("domainKpis");
        List<String> domainKpis;
        // Items are kept as their toString text and null items are dropped; the same rule holds
        // for all four list keys.
        if (domainKpisValue instanceof List) {
            domainKpis = new ArrayList<>();
            for (Object item : (List<?>) domainKpisValue) {
                String text = item != null ? item.toString() : null;
                if (text != null) {
                    domainKpis.add(text);
                }
            }
        } else {
            domainKpis = emptyList;
        }

        Object crossDomainHighlightsValue = data.get("crossDomainHighlights");
        List<String> crossDomainHighlights;
        if (crossDomainHighlightsValue instanceof List) {
            crossDomainHighlights = new ArrayList<>();
            for (Object item : (List<?>) crossDomainHighlightsValue) {
                String text = item != null ? item.toString() : null;
                if (text != null) {
                    crossDomainHighlights.add(text);
                }
            }
        } else {
            crossDomainHighlights = emptyList;
        }

        Object assumptionsValue = data.get("assumptions");
        List<String> assumptions;
        if (assumptionsValue instanceof List) {
            assumptions = new ArrayList<>();
            for (Object item : (List<?>) assumptionsValue) {
                String text = item != null ? item.toString() : null;
                if (text != null) {
                    assumptions.add(text);
                }
            }
        } else {
            assumptions = emptyList;
        }

        Object limitationsValue = data.get("limitations");
        List<String> limitations;
        if (limitationsValue instanceof List) {
            limitations = new ArrayList<>();
            for (Object item : (List<?>) limitationsValue) {
                String text = item != null ? item.toString() : null;
                if (text != null) {
                    limitations.add(text);
                }
            }
        } else {
            limitations = emptyList;
        }

        // Page numbering starts at 1 and is passed to PageInfo as the page number; only
        // ensureSpace advances it.
        PdfDocument document = new PdfDocument();
        Ref.IntRef pageIndex = new Ref.IntRef();
        pageIndex.element = 1;
        Ref.ObjectRef<PdfDocument.Page> page = new Ref.ObjectRef<>();
        PdfDocument.Page firstPage = document.startPage(
            new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageIndex.element).create());
        page.element = firstPage;
        Ref.ObjectRef<Canvas> canvas = new Ref.ObjectRef<>();
        Canvas firstCanvas = firstPage.getCanvas();
        canvas.element = firstCanvas;
        Ref.FloatRef y = new Ref.FloatRef();

        // Draw header
        y.element = drawHeader(firstCanvas, isArabic, periodTitle, comparisonTitle, generatedAt);

        // Render Sections
        drawSectionCard(
            isArabic, y, canvas, pageIndex, document, page,
            isArabic
                ? "\u0645\u0644\u062e\u0635 \u0627\u0644\u062a\u063a\u0637\u064a\u0629 \u0648\u0627\u0644\u062a\u0642\u0631\u064a\u0631"
                : "Coverage & Executive Summary",
            Arrays.asList(
                coverageLine,
                (isArabic ? "\u0623\u0628\u0631\u0632 \u0625\u0646\u062c\u0627\u0632: " : "Top Achievement: ") + achievement,
                (isArabic ? "\u0623\u0647\u0645 \u062a\u0646\u0628\u064a\u0647: " : "Key Warning: ") + warning,
                (isArabic
                    ? "\u0627\u0644\u062a\u0648\u0635\u064a\u0629 \u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629: "
                    : "Main Recommendation: ") + recommendation
            ),
            "#CBD5E1" // slate-300
        );

        // The summary card above always has four entries and is always drawn, but this one has no
        // check of its own, because drawSectionCard skips an empty KPI list.
        drawSectionCard(
            isArabic, y, canvas, pageIndex, document, page,
            isArabic
                ? "\u0645\u0624\u0634\u0631\u0627\u062a \u0627\u0644\u0645\u062c\u0627\u0644\u0627\u062a (KPIs)"
                : "Domain KPIs",
            domainKpis,
            "#CBD5E1"
        );

        // The remaining three sections appear only when their list has entries, always in this
        // order.
        if (!crossDomainHighlights.isEmpty()) {
            drawSectionCard(
                isArabic, y, canvas, pageIndex, document, page,
                isArabic
                    ? "\u062a\u0631\u0627\u0628\u0637 \u0627\u0644\u0645\u062c\u0627\u0644\u0627\u062a \u0627\u0644\u0645\u0648\u062b\u0651\u0642"
                    : "Verified Cross-Domain Relationships",
                crossDomainHighlights,
                "#C4B5FD" // violet-300
            );
        }

        if (!assumptions.isEmpty()) {
            drawSectionCard(
                isArabic, y, canvas, pageIndex, document, page,
                isArabic
                    ? "\u0627\u0644\u0627\u0641\u062a\u0631\u0627\u0636\u0627\u062a \u0648\u0627\u0644\u0645\u0646\u0647\u062c\u064a\u0629"
                    : "Assumptions & Methodology",
                assumptions,
                "#CBD5E1"
            );
        }

        if (!limitations.isEmpty()) {
            drawSectionCard(
                isArabic, y, canvas, pageIndex, document, page,
                isArabic
                    ? "\u0642\u064a\u0648\u062f \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0646\u0627\u0642\u0635\u0629"
                    : "Missing-Data Limitations",
                limitations,
                "#FCD34D" // amber-300
            );
        }

        // Draw the final footer on the last page
        drawFooter(canvas.element, isArabic, pageIndex.element);
        // Finishes whichever page is current; writeTo below needs every started page finished.
        document.finishPage(page.element);

        // Save the file
        File externalFilesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files directory is used instead.
        File downloadsDir = externalFilesDir == null ? context.getFilesDir() : externalFilesDir;
        File exportFolder = new File(downloadsDir, "exports");
        // mkdirs also creates any missing parent folders.
        if (!exportFolder.exists()) {
            exportFolder.mkdirs();
        }

        // Each character outside letters, digits, underscore and hyphen becomes one underscore, so
        // "sales report/ar" becomes "sales_report_ar" and the id cannot add path segments.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9_-]");
        String safeReportId = pattern.matcher(reportId).replaceAll("_");
        // The same report id maps to the same name, so exporting it again overwrites the earlier
        // file.
        File pdfFile = new File(exportFolder, "SYDETRO_Analytics_" + safeReportId + ".pdf");

        // An IOException from opening or writing the file propagates to the caller.
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            document.writeTo(out);
        } finally {
            // Releases the document's pages once they have been written, or the write has failed.
            document.close();
        }

        // Only reached after a successful write, with the full path of the saved PDF.
        return pdfFile.getAbsolutePath();
    }
}
