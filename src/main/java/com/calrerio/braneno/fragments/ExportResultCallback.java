/*
 * Builds a multi-page PDF report from the fragment reached through pdfTask.fragment and saves it,
 * setting pdfTask.pdfPath and pdfTask.pdfCreated. The report starts with a wrapped text header,
 * followed by JPEG snapshots of on-screen views chosen by the entries of fragment.analysisModes.
 * run does all the work in one pass, carrying the current page, its content stream and a running
 * line count (addedLines) through each section. Per-section height offsets stack later images
 * below earlier ones. UI notifications go through the activity's runOnUiThread and the fragment's
 * mainHandler, so run itself can execute on a background thread.
 */
package com.calrerio.braneno.fragments;

import android.graphics.Bitmap;
import android.view.View;

import com.calrerio.braneno.R;
import com.google.gson.JsonParser;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

/**
 * Builds the PDF report for the shown experiment and saves it under AppConstants.DOCUMENTS_DIR.
 * pdfTask.pdfCreated is true only if every step up to the save finishes. Any exception ends the whole
 * export in the outer catch.
 */
class ExportResultCallback implements Runnable {

    /**
     * Shared task state: supplies the fragment whose views and fields are read, and receives
     * pdfPath and pdfCreated as the outputs of the export.
     */
    final PdfCreateTask pdfTask;

    ExportResultCallback(PdfCreateTask pdfCreateTask) {
        this.pdfTask = pdfCreateTask;
    }

    /**
     * Runs the whole export synchronously; doc and contentStream are declared outside the try so
     * the catch can close whatever was opened before a failure.
     */
    @Override
    public void run() {
        String documentsDir = AppConstants.DOCUMENTS_DIR;
        File docsDirFile = new File(documentsDir);
        // mkdir creates only the last path level; if the directory still does not exist, doc.save
        // below throws and the outer catch reports the failure.
        if (!docsDirFile.exists()) {
            FileLogger.debug(HistoryExperimentResultFragment.logTag, "Creating the directory to store all documents");
            docsDirFile.mkdir();
        }
        PDDocument doc = null;
        PDPageContentStream contentStream = null;
        try {
            // Posted before any PDF work; ResultShowLoadingRunnable is posted only after a
            // successful save, while the failure path posts the error snackbar instead.
            pdfTask.fragment.getActivity().runOnUiThread(new ResultHideLoadingRunnable(this));
            // PdfBox-Android needs its resource loader initialised with a Context before standard
            // fonts such as Helvetica are used.
            PDFBoxResourceLoader.init(pdfTask.fragment.getActivity());
            int addedLines = 0;

            doc = new PDDocument();
            PDPage page = new PDPage();
            doc.addPage(page);
            // A content stream writes to one page only; whenever a page is added below, the old
            // stream is closed and contentStream is reassigned, so the variable always refers to
            // the last page's stream.
            contentStream = new PDPageContentStream(doc, page);

            PDFont font = PDType1Font.HELVETICA;
            float fontSize = 12.0F;
            // 1.2 × 12 = 14.4 pt per text line; 0.7 of it (10.08 pt) is used as the gap for "\n\n"
            // markers and between stacked images.
            float leading = 1.2f * fontSize;

            // A default PDPage uses the US Letter media box of 612 × 792 pt, so width = 532,
            // height = 712, startX = 40 and startY = 752.
            PDRectangle mediaBox = page.getMediaBox();
            float margin = 40;
            float width = mediaBox.getWidth() - 2 * margin;
            float height = mediaBox.getHeight() - 2 * margin;
            float startX = mediaBox.getLowerLeftX() + margin;
            float startY = mediaBox.getUpperRightY() - margin;
            // The raw TL operator sets the PDF text leading to 12 pt, but the loop below moves
            // lines explicitly with newLineAtOffset, so the visible spacing comes from leading.
            contentStream.appendRawCommands(fontSize + " TL\n");

            // lines holds paragraphs plus "\n\n" markers; the markers become vertical gaps rather
            // than printed text.
            List<String> lines = new ArrayList<String>();
            String title = pdfTask.fragment.experimentName2;
            String flowJson;
            // title stays experimentName2 unless a localized analysis title is found; it is later
            // compared with the analysis name so that name is not printed twice.
            if ("".equals(this.pdfTask.fragment.flowJson) || "{}".equals(this.pdfTask.fragment.flowJson)) {
                lines.add(this.pdfTask.fragment.experimentName2);
            } else {
                // A non-empty flowJson that is not a JSON object or lacks flow_id throws here,
                // outside the inner try, and aborts the whole export through the outer catch.
                flowJson = new JsonParser().parse(this.pdfTask.fragment.flowJson).getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString();
                flowJson = AppConstants.getFlowJson(flowJson);
                if (!"{}".equals(flowJson)) {
                    try {
                        String analysisTitle = new JsonParser().parse(flowJson).getAsJsonObject().getAsJsonPrimitive("analysis_title").getAsString();
                        // analysis_title is treated as a string resource name; getIdentifier
                        // returns 0 when no such resource exists, and getString(0) then throws
                        // Resources.NotFoundException, which falls back to experimentName2.
                        title = this.pdfTask.fragment.getString(this.pdfTask.fragment.getResources().getIdentifier(analysisTitle, "string", this.pdfTask.fragment.getActivity().getPackageName()));
                        lines.add(title);
                    } catch (Exception e) {
                        // will catch String ids not found in the resources
                        e.printStackTrace();
                        lines.add(this.pdfTask.fragment.experimentName2);
                    }
                } else {
                    lines.add(this.pdfTask.fragment.experimentName2);
                }
            }
            lines.add("\n\n");
            if (!title.equals(this.pdfTask.fragment.analysisNameTextView.getText().toString())) {
                lines.add(this.pdfTask.fragment.analysisNameTextView.getText().toString());
                lines.add("\n\n");
            }
            // Line breaks are collapsed to single spaces, so the wrapper sees one paragraph and
            // only "\n\n" markers produce gaps.
            lines.add(this.pdfTask.fragment.additionalInfoTextView.getText().toString().replaceAll("[\\r\\n]+", " "));
            lines.add("\n\n");

            // wraps lines based on text length
            int lastSpace = -1;
            // Greedy word wrap: lastSpace is the index of the last space whose prefix still fits
            // in width, or −1 when there is none yet. Each pass either advances lastSpace, emits
            // the whole remaining text, or emits the fitting prefix. Example where "aaa bbb" fits
            // but "aaa bbb ccc" does not: the spaces at 3 and 7 move lastSpace to 7, the full
            // string overflows, "aaa bbb" is emitted, then "ccc" fits and ends the paragraph.
            List<String> finalLines = new ArrayList<String>();
            for (String text : lines) {
                // A "\n\n" marker passes through unchanged; an empty paragraph adds nothing.
                while (text.length() > 0) {
                    if (text.equals("\n\n")) {
                        finalLines.add(text);
                        break;
                    }
                    // Searching from lastSpace + 1 finds the next candidate break; with no further
                    // space, the whole remaining text becomes the candidate.
                    int spaceIndex = text.indexOf(' ', lastSpace + 1);
                    if (spaceIndex < 0) {
                        spaceIndex = text.length();
                    }
                    // α is replaced before measuring because WinAnsi-encoded Helvetica cannot
                    // encode it, and getStringWidth or showText would throw; after the first pass
                    // text already holds the replaced string.
                    String substring = text.replace("α", pdfTask.fragment.getString(R.string.alpha));
                    // getStringWidth returns 1/1000 text-space units, so multiplying by fontSize /
                    // 1000 gives points; a prefix 30000 units wide is 360 pt at 12 pt and fits in
                    // 532.
                    float size = fontSize * font.getStringWidth(substring.substring(0, spaceIndex)) / 1000;
                    if (size > width) {
                        // With no earlier fitting space, the first word is emitted alone even if
                        // it is wider than width, so an unbroken long token runs past the margin
                        // instead of being split.
                        if (lastSpace < 0) {
                            lastSpace = spaceIndex;
                        }
                        finalLines.add(substring.substring(0, lastSpace));
                        // The remainder begins with the breaking space; trim removes it so the
                        // next line does not start with a blank.
                        text = substring.substring(lastSpace).trim();
                        lastSpace = -1;
                    } else if (spaceIndex == substring.length()) {
                        finalLines.add(substring);
                        text = "";
                        lastSpace = -1;
                    } else {
                        text = substring;
                        lastSpace = spaceIndex;
                    }
                }
            }

            contentStream.beginText();
            contentStream.setFont(font, fontSize);
            // In PDF coordinates y grows upward, so the first baseline sits one margin below the
            // top edge and each newLineAtOffset with a negative y moves down.
            contentStream.newLineAtOffset(startX, startY);
            for (String line : finalLines) {
                // After 28 counted lines (at most 28 × 14.4 = 403.2 pt) the text continues on a
                // fresh page; the text object must be ended and the stream closed before the new
                // page's stream is opened.
                if (addedLines == 28) {
                    // create a new page because it is overflowing
                    contentStream.endText();
                    contentStream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    contentStream = new PDPageContentStream(doc, page);
                    contentStream.beginText();
                    contentStream.setFont(font, fontSize);
                    mediaBox = page.getMediaBox();
                    contentStream.newLineAtOffset(mediaBox.getLowerLeftX() + margin, mediaBox.getUpperRightY() - margin);
                    addedLines = 0;
                }
                if (line.equals("\n\n")) {
                    // A gap counts as a full line in addedLines even though it moves down only
                    // 10.08 pt.
                    contentStream.newLineAtOffset(0, -leading * 0.7F);
                    addedLines++;
                } else if (line.equals(this.pdfTask.fragment.getActivity().getString(R.string.exp_name))) {
                    continue;
                } else {
                    contentStream.setFont(font, fontSize);
                    contentStream.showText(line);
                    contentStream.newLineAtOffset(0, -leading);
                    addedLines++;
                }
            }
            contentStream.endText();
            // The image sections below place each image by its lower-left y. That y is computed
            // from a fixed top of 780 pt, minus addedLines × 14.4, minus the heights and gaps of
            // sections drawn earlier. Each section's offset variable holds the height it used, or
            // stays 0.
            float currentOffset = 0;

            // With no analysis modes, only the line chart is added; more than 20 text lines moves
            // it to a new page where addedLines restarts at 0. Example: 10 lines give a top of 780
            // − 144 = 636 pt, and a 300 pt tall image gets its bottom at 636 − 300 − 20 = 316 pt.
            if (pdfTask.fragment.analysisModes.size() == 0) {
                if (addedLines > 20) {
                    contentStream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    contentStream = new PDPageContentStream(doc, page);
                    addedLines = 0;
                }
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap bitmap = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.lineChart);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    PDImageXObject pdfImage = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(byteArray));
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1.0f;
                    // Images wider than the 532 pt text width are scaled down proportionally, and
                    // narrower ones keep their pixel size as points; a 1064 px wide image gets
                    // scale 0.5.
                    if (pdfImage.getWidth() > width) {
                        scale = width / pdfImage.getWidth();
                    }
                    currentOffset = pdfImage.getHeight() * scale;
                    float currentStartY = 780.0F - (float) addedLines * leading;
                    if (currentOffset > 0) {
                        currentStartY = currentStartY - currentOffset - 20;
                    }
                    // drawImage positions an image by its lower-left corner, which is why the
                    // image's own height is subtracted from the top.
                    contentStream.drawImage(pdfImage, margin, currentStartY, pdfImage.getWidth() * scale, pdfImage.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            float timeOffset = 0;
            // The time mode snapshots the same lineChart view; timeOffset records its scaled
            // height so later sections start below it.
            if (pdfTask.fragment.analysisModes.indexOf("time") != -1) {
                if (addedLines > 20) {
                    contentStream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    contentStream = new PDPageContentStream(doc, page);
                    addedLines = 0;
                }
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap bitmap = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.lineChart);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    PDImageXObject pdfImage = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(byteArray));
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1.0f;
                    if (pdfImage.getWidth() > width) {
                        scale = width / pdfImage.getWidth();
                    }
                    timeOffset = pdfImage.getHeight() * scale;
                    float currentStartY = 780.0F - (float) addedLines * leading;
                    if (currentOffset > 0) {
                        currentStartY = currentStartY - currentOffset - leading * 0.7F;
                    }
                    if (timeOffset > 0) {
                        currentStartY = currentStartY - timeOffset - leading * 0.7F;
                    }
                    contentStream.drawImage(pdfImage, margin, currentStartY, pdfImage.getWidth() * scale, pdfImage.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            float colorOffset = 0;
            // The color mode snapshots resultsContainer onto the current page with no page-break
            // check.
            if (pdfTask.fragment.analysisModes.indexOf("color") != -1) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap bitmap = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.resultsContainer);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    PDImageXObject pdfImage = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(byteArray));
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1.0f;
                    if (pdfImage.getWidth() > width) {
                        scale = width / pdfImage.getWidth();
                    }
                    colorOffset = pdfImage.getHeight() * scale;
                    // Besides fitting the width, the image is capped at 27% of the usable height,
                    // 0.27 × 712 = 192.24 pt. Example: a 1080 × 600 px image first gets scale
                    // 532/1080 ≈ 0.493 (296 pt tall), which is too tall, so scale becomes
                    // 192.24/600 ≈ 0.320 and it is drawn about 346 × 192 pt.
                    if (colorOffset > height * 0.27F) {
                        scale = height * 0.27F / pdfImage.getHeight();
                    }
                    colorOffset = pdfImage.getHeight() * scale;
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, ".-.-.-.-.-.-.-.-.-.-.-.-. 1. scale = " + scale);
                    float currentStartY = 780.0F - (float) addedLines * leading;
                    if (currentOffset > 0) {
                        currentStartY = currentStartY - currentOffset - leading * 0.7F;
                    }
                    if (timeOffset > 0) {
                        currentStartY = currentStartY - timeOffset - leading * 0.7F;
                    }
                    if (colorOffset > 0) {
                        currentStartY = currentStartY - colorOffset - leading * 0.7F;
                    }
                    contentStream.drawImage(pdfImage, margin, currentStartY, pdfImage.getWidth() * scale, pdfImage.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            float cielabOffset = 0;
            float chromaOffset = 0;
            // The cielab mode draws the editBar snapshot and an optional heatmap on the current
            // page, then starts a new page for the CIELAB or chroma/hue view; an IOException
            // anywhere in this block skips the rest of it, including the page break.
            if (pdfTask.fragment.analysisModes.indexOf("cielab") != -1) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap bitmap = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.editBar);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    PDImageXObject pdfImage = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(byteArray));
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1.0f;
                    if (pdfImage.getWidth() > width) {
                        scale = width / pdfImage.getWidth();
                    }
                    cielabOffset = pdfImage.getHeight() * scale;
                    if (cielabOffset > height * 0.27F) {
                        scale = height * 0.27F / pdfImage.getHeight();
                    }
                    cielabOffset = pdfImage.getHeight() * scale;
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, ".-.-.-.-.-.-.-.-.-.-.-.-. 1. scale = " + scale);
                    float currentStartY = 780.0F - (float) addedLines * leading;
                    if (currentOffset > 0) {
                        currentStartY = currentStartY - currentOffset - leading * 0.7F;
                    }
                    if (timeOffset > 0) {
                        currentStartY = currentStartY - timeOffset - leading * 0.7F;
                    }
                    if (colorOffset > 0) {
                        currentStartY = currentStartY - colorOffset - leading * 0.7F;
                    }
                    if (cielabOffset > 0) {
                        currentStartY = currentStartY - cielabOffset - leading * 0.7F;
                    }
                    contentStream.drawImage(pdfImage, margin, currentStartY, pdfImage.getWidth() * scale, pdfImage.getHeight() * scale);

                    // add the heatmap
                    if (AppConstants.deltaEEnabled && pdfTask.fragment.deltaETable.getVisibility() == View.VISIBLE) {
                        byteArrayOutputStream = new ByteArrayOutputStream();

                        Bitmap heatmapBitmap = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.chartContainer);

                        heatmapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] heatmapByteArray = byteArrayOutputStream.toByteArray();
                        PDImageXObject pdfImage2;

                        pdfImage2 = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(heatmapByteArray));

                        FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                        float scale2 = 1.0f;
                        if (pdfImage2.getWidth() > width) {
                            scale2 = width / pdfImage2.getWidth();
                        }

                        if (pdfImage2.getHeight() * scale2 > height * 0.27F) {
                            scale2 = height * 0.27F / pdfImage2.getHeight();
                        }

                        float heatmapOffset = pdfImage2.getHeight() * scale2;

                        currentStartY = 780.0F - (float) addedLines * leading;
                        if (currentOffset > 0) {
                            currentStartY = currentStartY - currentOffset - leading * 0.7F;
                        }
                        if (timeOffset > 0) {
                            currentStartY = currentStartY - timeOffset - leading * 0.7F;
                        }
                        if (colorOffset > 0) {
                            currentStartY = currentStartY - colorOffset - leading * 0.7F;
                        }
                        if (cielabOffset > 0) {
                            currentStartY = currentStartY - cielabOffset - leading * 0.7F;
                        }
                        if (heatmapOffset > 0) {
                            currentStartY = currentStartY - heatmapOffset - leading * 0.7F;
                        }
                        contentStream.drawImage(pdfImage2, margin, currentStartY, pdfImage2.getWidth() * scale2, pdfImage2.getHeight() * scale2);
                    }

                    // The page is closed whether or not the heatmap was drawn. Resetting
                    // addedLines and the earlier offsets makes the next image start from the 780
                    // pt top, while chromaOffset keeps its new value so the numerical section
                    // lands below it.
                    contentStream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    contentStream = new PDPageContentStream(doc, page);
                    addedLines = 0;
                    currentOffset = timeOffset = colorOffset = cielabOffset = 0;
                    currentStartY = 780.0F - (float) addedLines * leading;
                    ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();

                    Bitmap bitmap2;
                    // With delta E enabled the CIELAB web view container is captured; otherwise
                    // the chroma/hue container is.
                    if (AppConstants.deltaEEnabled) {
                        bitmap2 = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.cielabWebViewContainer);
                    } else {
                        bitmap2 = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.chromaHueContainer);
                    }

                    bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream2);
                    byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                    PDImageXObject pdfImage2 = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(byteArray2));
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale2 = 1.0f;
                    if (pdfImage2.getWidth() > width) {
                        scale2 = width / pdfImage2.getWidth();
                    }
                    chromaOffset = pdfImage2.getHeight() * scale2;
                    currentStartY = currentStartY - chromaOffset - leading * 0.7F;
                    float cielabOffsetX = margin;

                    // shrink and center the image until it fits above the bottom of the page
                    while (currentStartY < 20) {
                        float pageTop = currentStartY + chromaOffset + leading * 0.7F;
                        // Each pass lowers scale by 0.01 and recentres the image within the text
                        // width; pageTop stays at 780 because currentStartY was derived from it.
                        // Example: a 1000 × 2000 px image starts at scale 0.532 (1064 pt tall,
                        // bottom at −294 pt) and needs 16 steps, reaching about 0.372 and 744 pt
                        // tall, centred at x ≈ 120.
                        scale2 = (float) (scale2 - 0.01);

                        chromaOffset = pdfImage2.getHeight() * scale2;

                        cielabOffsetX = (float) (margin + width / 2 - ((pdfImage2.getWidth() * scale2) / 2));
                        currentStartY = pageTop - chromaOffset - leading * 0.7F;
                    }

                    // The y passed here equals the final currentStartY because the page is fresh
                    // and addedLines is 0; when no shrinking was needed, the image stays at x =
                    // margin.
                    contentStream.drawImage(pdfImage2, cielabOffsetX, 780.0F - chromaOffset - leading * 0.7F, pdfImage2.getWidth() * scale2, pdfImage2.getHeight() * scale2);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // The numerical mode snapshots recyclerView onto whatever page is current, which after
            // the cielab section is the chroma page, and subtracts every earlier offset still set;
            // no gap follows its own height since nothing is drawn below it.
            if (pdfTask.fragment.analysisModes.indexOf("numerical") != -1) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap bitmap = pdfTask.fragment.getBitmapFromView(pdfTask.fragment.recyclerView);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    PDImageXObject pdfImage = JPEGFactory.createFromStream(doc, new ByteArrayInputStream(byteArray));
                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1.0f;
                    if (pdfImage.getWidth() > width) {
                        scale = width / pdfImage.getWidth();
                    }
                    float numericalOffset = pdfImage.getHeight() * scale;
                    float currentStartY = 780.0F - (float) addedLines * leading;
                    if (currentOffset > 0) {
                        currentStartY = currentStartY - currentOffset - leading * 0.7F;
                    }
                    if (timeOffset > 0) {
                        currentStartY = currentStartY - timeOffset - leading * 0.7F;
                    }
                    if (colorOffset > 0) {
                        currentStartY = currentStartY - colorOffset - leading * 0.7F;
                    }
                    if (cielabOffset > 0) {
                        currentStartY = currentStartY - cielabOffset - leading * 0.7F;
                    }
                    if (chromaOffset > 0) {
                        currentStartY = currentStartY - chromaOffset - leading * 0.7F;
                    }
                    if (numericalOffset > 0) {
                        currentStartY = currentStartY - numericalOffset;
                    }
                    contentStream.drawImage(pdfImage, margin, currentStartY, pdfImage.getWidth() * scale, pdfImage.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            contentStream.close();
            // Every character other than ASCII letters, digits, '.' and '-' becomes '_', so "Run
            // 1/A" becomes "Run_1_A.pdf". pdfPath is set before saving, so after a failed save it
            // can name a file that was never written while pdfCreated stays false.
            pdfTask.pdfPath = documentsDir + File.separator + AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";
            doc.save(pdfTask.pdfPath);
            doc.close();
            // pdfCreated becomes true only after save and close succeed; the catch sets it to
            // false for any earlier exception.
            pdfTask.pdfCreated = true;
            FileLogger.debug(HistoryExperimentResultFragment.logTag, "PDF file created " + documentsDir + File.separator + AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf");
            // Success is reported through the fragment's mainHandler and the activity's UI thread,
            // both after pdfPath and pdfCreated have been set.
            pdfTask.fragment.mainHandler.post(new ResultPdfCreatedSnackbarRunnable(this));
            pdfTask.fragment.getActivity().runOnUiThread(new ResultShowLoadingRunnable(this));

        } catch (Exception e) {
            e.printStackTrace();
            // Reached for anything not caught inside the image sections, such as JSON,
            // font-encoding, save or null-reference failures; IOExceptions inside the image
            // sections are only printed, and the export continues without that image.
            pdfTask.pdfCreated = false;
            pdfTask.fragment.mainHandler.post(new ResultPdfErrorSnackbarRunnable(this));
            // contentStream may already have been closed; any error from closing it again is only
            // printed, so doc is still closed.
            if (contentStream != null) {
                try {
                    contentStream.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            if (doc != null) {
                try {
                    doc.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }
}
