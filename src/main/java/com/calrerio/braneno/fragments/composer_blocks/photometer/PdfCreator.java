/*
 * Builds a PDF report from the current state of a results screen and saves it to the documents
 * folder. run() first gathers a heading, the analysis name and the free-text notes, wraps them
 * into lines that fit the page width and writes them at the top. It then renders selected views of
 * the fragment to JPEG images and stacks them below the text, adding pages as it goes. Which
 * images appear depends on the strings in the fragment's list of analysis types. The saved path
 * and a success flag are written back to the task that created this object, and progress and
 * result messages go to the UI thread.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.calrerio.braneno.R;
import com.google.gson.JsonParser;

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

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;

/**
 * Runnable that does all its work in run(); it reads views and fields of the fragment and writes
 * its results into the task, so the task's resumeFragment must already be set when this is
 * constructed.
 */
class PdfCreator implements Runnable {
    /**
     * Receives pdfFilePath and pdfCreated when run() finishes.
     */
    final PdfExportTask task;
    /**
     * Taken from the task once here; every view, string and setting used in run() is read through
     * it.
     */
    final ResumeFragmentV2 fragment;

    PdfCreator(PdfExportTask task) {
        this.task = task;
        this.fragment = task.resumeFragment;
    }

    @Override
    public void run() {

        // mkdir creates only the last level of the path.
        String documentsPath = AppConstants.DOCUMENTS_DIR;
        File docFolder = new File(documentsPath);
        if (!docFolder.exists()) {
            FileLogger.debug(ResumeFragmentV2.TAG, "Creating the directory to store all documents");
            docFolder.mkdir();
        }

        // Declared outside the try so the catch block can close whatever was opened before a
        // failure.
        PDDocument pdfDocument = null;
        PDPageContentStream pdfStream = null;
        try {
            // Views may only be changed on the UI thread, so the label update is posted there
            // whichever thread runs this runnable.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.progressBarText.setText(R.string.creating_the_report);
                }
            });

            // The Android port of PDFBox needs this initialization with a context before fonts and
            // documents are used.
            PDFBoxResourceLoader.init(fragment.getActivity());

            pdfDocument = new PDDocument();
            // new PDPage() uses PDFBox's default US Letter media box, 612 by 792 points, so after
            // the 80-point reductions below the content area is 532 wide and 712 high.
            PDPage pdfPage = new PDPage();
            pdfDocument.addPage(pdfPage);
            pdfStream = new PDPageContentStream(pdfDocument, pdfPage);
            PDFont pdfFont = PDType1Font.HELVETICA;
            float pageContentWidth = pdfPage.getMediaBox().getWidth() - 80;
            // The heading size is the font size for all text and also the stream's text leading
            // through the raw TL operator; float concatenation writes it as "12.0 TL".
            float fontSizeHeading = 12;
            float pageContentHeight = pdfPage.getMediaBox().getHeight() - 80;
            // set the text leading
            pdfStream.appendRawCommands(fontSizeHeading + " TL\n");

            // Holds the text pieces in order; the marker "\n\n" stands for a paragraph gap and is
            // kept whole by the wrapper below.
            List<String> textElements = new ArrayList<>();

            String experimentName = fragment.experimentName;
            // A heading from the calibration flow is tried only when calibration data is neither
            // empty nor an empty JSON object; each fallback path uses the fragment's experiment
            // name.
            if (!"".equals(fragment.executorActivity.getCalibrationData()) && !"{}".equals(fragment.executorActivity.getCalibrationData())) {
                // The flow_id from the calibration JSON selects the flow description; an empty
                // object "{}" means none was found.
                String analysisProperties = AppConstants.getFlowJson(new JsonParser().parse(fragment.executorActivity.getCalibrationData()).getAsJsonObject()
                        .getAsJsonPrimitive("flow_id").getAsString());
                if (!"{}".equals(analysisProperties)) {
                    try {
                        String analysis_title = new JsonParser().parse(analysisProperties).getAsJsonObject()
                                .getAsJsonPrimitive("analysis_title").getAsString();
                        // analysis_title is the name of a string resource looked up at runtime; an
                        // unknown name yields identifier 0, getString then throws, and the catch
                        // falls back to the experiment name.
                        String identifier = fragment.getString(fragment.getResources()
                                .getIdentifier(analysis_title, "string", fragment.getActivity()
                                        .getPackageName()));
                        // Overwriting the local name makes the duplicate check below compare
                        // against the heading actually printed.
                        experimentName = identifier;
                        textElements.add(identifier);
                    } catch (Exception e) {
                        e.printStackTrace();
                        textElements.add(fragment.experimentName);
                    }
                } else {

                    textElements.add(fragment.experimentName);

                }

            } else {

                textElements.add(fragment.experimentName);
            }
            textElements.add("\n\n");

            // The on-screen analysis name is added only when it differs from the heading, so the
            // same text is not printed twice.
            if (!experimentName.equals(fragment.analysisNameTextView.getText().toString())) {
                textElements.add(fragment.analysisNameTextView.getText().toString());
                textElements.add("\n\n");
            }

            // Line breaks in the notes become single spaces, since the wrapper below splits only
            // at spaces and treats only an exact "\n\n" element as a gap.
            textElements.add(fragment.additionalInfoTextView.getText().toString().replaceAll("[\\r\\n]+", " "));
            textElements.add("\n\n");

            // now let's group the words into lines that fit into pageContentWidth
            // let's put the line in a list
            List<String> linesToDraw = new ArrayList<String>();
            // Index of the last space at which the current line could still be broken, or -1 when
            // none is known; it is reset to -1 each time a line is emitted or a piece is used up.
            int breakLineWhitespaceIndex = -1;
            for (String text : textElements) {
                int whitespaceIndex = 0;
                // Greedy wrapping: each pass extends the candidate line to the next space; if it
                // still fits, that space becomes the new break point, otherwise the text up to the
                // previous break point is emitted and the rest is trimmed and wrapped again.
                while (text.length() > 0) {
                    if (text.equals("\n\n")) {
                        linesToDraw.add(text);
                        break;
                    }
                    whitespaceIndex = text.indexOf(' ', breakLineWhitespaceIndex + 1);
                    // No further space means the candidate reaches the end of the remaining text.
                    if (whitespaceIndex < 0) {
                        whitespaceIndex = text.length();
                    }
                    // The α character is swapped for the alpha string before measuring, so the
                    // widths below are those of the text that will be drawn.
                    text = text.replace("α", fragment.getString(R.string.alpha));
                    float stringWidth = pdfFont.getStringWidth(text.substring(0, whitespaceIndex));
                    // Type 1 glyph widths are in thousandths of the font size: a prefix measuring
                    // 20000 units at size 12 is 240 points wide, well inside the 532-point content
                    // width.
                    float size = (float) fontSizeHeading * stringWidth / 1000;
                    if (size > pageContentWidth) {
                        // A single word wider than the page has no earlier break point, so it is
                        // emitted whole up to its end.
                        if (breakLineWhitespaceIndex < 0) {
                            breakLineWhitespaceIndex = whitespaceIndex;
                        }
                        linesToDraw.add(text.substring(0, breakLineWhitespaceIndex));
                        // trim drops the space the break was made at, along with any other leading
                        // spaces of the next line.
                        text = text.substring(breakLineWhitespaceIndex).trim();
                        breakLineWhitespaceIndex = -1;
                    } else if (whitespaceIndex == text.length()) {
                        linesToDraw.add(text);
                        text = "";
                        breakLineWhitespaceIndex = -1;
                    } else {
                        breakLineWhitespaceIndex = whitespaceIndex;
                    }
                }
            }
            // create the text block
            pdfStream.beginText();
            pdfStream.setFont(pdfFont, fontSizeHeading);
            // 1.2 times the font size gives 14.4 points between text lines; paragraph gaps below
            // move only 10.08 points.
            float leading = 1.2f * fontSizeHeading;
            float marginX = 40, marginY = 40;
            // The text cursor starts 40 points in from the left and down from the top edge, at
            // (40, 752) on a Letter page.
            pdfStream.newLineAtOffset(pdfPage.getMediaBox().getLowerLeftX() + marginX, pdfPage.getMediaBox().getUpperRightY() - marginY);

            int addedLines = 0;
            for (String line : linesToDraw) {
                // After 28 counted lines the text continues on a fresh page; the new content
                // stream needs its own text block and font, and pdfPage is switched so the start
                // position comes from the new page.
                if (addedLines == 28) {
                    pdfStream.endText();
                    pdfStream.close();
                    PDPage nextPage = new PDPage();
                    pdfDocument.addPage(nextPage);
                    pdfStream = new PDPageContentStream(pdfDocument, nextPage);
                    pdfStream.beginText();
                    pdfStream.setFont(pdfFont, fontSizeHeading);
                    pdfPage = nextPage;
                    addedLines = 0;
                    PDRectangle pageBox = pdfPage.getMediaBox();
                    pdfStream.newLineAtOffset(pageBox.getLowerLeftX() + marginX, pageBox.getUpperRightY() - marginY);
                }
                if (line.equals("\n\n")) {
                    // A paragraph gap counts as one line for the 28-line limit and for the image
                    // placement below, although it moves down less than a text line.
                    pdfStream.newLineAtOffset(0, -10.08f);
                    addedLines++;
                } else if (line.equals(fragment.getActivity().getString(R.string.exp_name))) {
                    continue;
                } else {
                    pdfStream.setFont(pdfFont, fontSizeHeading);
                    pdfStream.showText(line);
                    pdfStream.newLineAtOffset(0, -leading);
                    addedLines++;
                }

            }
            // The text block is closed before any image is drawn, because PDFBox does not allow
            // drawImage inside a text block.
            pdfStream.endText();


            // Each image's lower edge is recomputed as 780, minus the text height, minus the
            // heights and gaps of the images drawn before it on the same page. So each *Height
            // variable must stay 0 when its section is skipped or fails, and keep its value once
            // that image is drawn.
            Bitmap viewBitmap = null;

            // add the chart image when no analysis type was selected
            float graphHeight = 0;
            // The plain chart is added only when no analysis type is listed.
            if (fragment.analysisTypesToBePerformed.size() == 0) {


                // With more than 20 counted lines the image goes to a fresh page, and addedLines
                // is reset so its placement starts at the top.
                if (addedLines > 20) {
                    pdfStream.close();
                    PDPage nextPage = new PDPage();
                    pdfDocument.addPage(nextPage);
                    pdfStream = new PDPageContentStream(pdfDocument, nextPage);
                    addedLines = 0;
                }

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    viewBitmap = fragment.getBitmapFromView(fragment.lineChart);
                    viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                    PDImageXObject sisImg = JPEGFactory.createFromStream(pdfDocument, bs);


                    float scalePerc = 1;
                    FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                    // Images are only scaled down to the content width, never up: a
                    // 1080-pixel-wide capture gets 532 / 1080 ≈ 0.493.
                    if (sisImg.getWidth() > pageContentWidth) {
                        scalePerc = pageContentWidth / sisImg.getWidth();
                    }

                    graphHeight = scalePerc * sisImg.getHeight();

                    // Lower-edge example: with 10 counted lines and a scaled height of 296, the
                    // image sits at 780 − 144 − 296 − 20 = 320 points.
                    float imageHeight = 780 - addedLines * leading;

                    if (graphHeight > 0) {
                        imageHeight = imageHeight - graphHeight - 20;
                    }

                    pdfStream.drawImage(sisImg, 40, imageHeight, scalePerc * sisImg.getWidth(), scalePerc * sisImg.getHeight());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }

            // add image with time analysis graph
            float timeGraphHeight = 0;
            // The time analysis captures the same line chart view as above, placed after the text
            // and any earlier image.
            if (fragment.analysisTypesToBePerformed.indexOf("time") != -1) {


                if (addedLines > 20) {
                    pdfStream.close();
                    PDPage nextPage = new PDPage();
                    pdfDocument.addPage(nextPage);
                    pdfStream = new PDPageContentStream(pdfDocument, nextPage);
                    addedLines = 0;
                }

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    viewBitmap = fragment.getBitmapFromView(fragment.lineChart);
                    viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                    PDImageXObject sisImg = JPEGFactory.createFromStream(pdfDocument, bs);

                    float scalePerc = 1;
                    FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                    if (sisImg.getWidth() > pageContentWidth) {
                        scalePerc = pageContentWidth / sisImg.getWidth();
                    }

                    timeGraphHeight = scalePerc * sisImg.getHeight();

                    // Starting from the text bottom, each earlier section's height plus a
                    // 10.08-point gap is subtracted, then this image's own height, giving its
                    // lower edge.
                    float imageHeight = 780 - addedLines * leading;

                    if (graphHeight > 0) {
                        imageHeight = imageHeight - graphHeight - 10.08f;
                    }

                    if (timeGraphHeight > 0) {
                        imageHeight = imageHeight - timeGraphHeight - 10.08f;
                    }

                    pdfStream.drawImage(sisImg, 40, imageHeight, scalePerc * sisImg.getWidth(), scalePerc * sisImg.getHeight());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }

            // add image with color table
            float tableHeight = 0;
            // The colour table has no page-break check of its own and is placed below whatever the
            // earlier sections used.
            if (fragment.analysisTypesToBePerformed.indexOf("color") != -1) {

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    viewBitmap = fragment.getBitmapFromView(fragment.tableContainerLLOuter);
                    viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                    PDImageXObject sisImg = JPEGFactory.createFromStream(pdfDocument, bs);

                    float scalePerc = 1;
                    FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                    if (sisImg.getWidth() > pageContentWidth) {
                        scalePerc = pageContentWidth / sisImg.getWidth();
                    }

                    tableHeight = scalePerc * sisImg.getHeight();

                    // Besides fitting the width, a table is capped at 27% of the 712-point content
                    // height, 192.24 points: a 1080×900 capture is 443 points tall at 0.493, so
                    // the scale drops to 192.24 / 900 ≈ 0.214 and the width shrinks with it.
                    if (tableHeight > 0.27f * pageContentHeight) {
                        scalePerc = 0.27f * pageContentHeight / sisImg.getHeight();
                    }

                    tableHeight = scalePerc * sisImg.getHeight();

                    float imageHeight = 780 - addedLines * leading;

                    FileLogger.debug(ResumeFragmentV2.TAG, ".-.-.-.-.-.-.-.-.-.-.-.-. 1. scale = " + scalePerc);

                    if (graphHeight > 0) {
                        imageHeight = imageHeight - graphHeight - 10.08f;
                    }

                    if (timeGraphHeight > 0) {
                        imageHeight = imageHeight - timeGraphHeight - 10.08f;
                    }

                    if (tableHeight > 0) {
                        imageHeight = imageHeight - tableHeight - 10.08f;
                    }


                    pdfStream.drawImage(sisImg, 40, imageHeight, scalePerc * sisImg.getWidth(), scalePerc * sisImg.getHeight());

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            //// add image with cielab values
            float cielabTableHeight = 0;
            float cielabViewHeight = 0;
            // The cielab section draws its table, optionally a delta E table, then opens a new
            // page for a larger view; cielabViewHeight becomes nonzero only once that view has
            // been captured and sized.
            if (fragment.analysisTypesToBePerformed.indexOf("cielab") != -1) {

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    viewBitmap = fragment.getBitmapFromView(fragment.tableContainerLLOuter2);
                    viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                    PDImageXObject sisImg = JPEGFactory.createFromStream(pdfDocument, bs);

                    float scalePerc = 1;
                    FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                    if (sisImg.getWidth() > pageContentWidth) {
                        scalePerc = pageContentWidth / sisImg.getWidth();
                    }

                    cielabTableHeight = scalePerc * sisImg.getHeight();

                    if (cielabTableHeight > 0.27f * pageContentHeight) {
                        scalePerc = 0.27f * pageContentHeight / sisImg.getHeight();
                    }

                    cielabTableHeight = scalePerc * sisImg.getHeight();

                    float imageHeight = 780 - addedLines * leading;

                    FileLogger.debug(ResumeFragmentV2.TAG, ".-.-.-.-.-.-.-.-.-.-.-.-. 1. scale = " + scalePerc);

                    if (graphHeight > 0) {
                        imageHeight = imageHeight - graphHeight - 10.08f;
                    }

                    if (timeGraphHeight > 0) {
                        imageHeight = imageHeight - timeGraphHeight - 10.08f;
                    }

                    if (tableHeight > 0) {
                        imageHeight = imageHeight - tableHeight - 10.08f;
                    }

                    if (cielabTableHeight > 0) {
                        imageHeight = imageHeight - cielabTableHeight - 10.08f;
                    }

                    pdfStream.drawImage(sisImg, 40, imageHeight, scalePerc * sisImg.getWidth(), scalePerc * sisImg.getHeight());

                    // The delta E table is added only when the feature flag is on and its
                    // container is visible; its height is local, so later sections do not subtract
                    // it.
                    if (AppConstants.deltaEEnabled && fragment.deltaEtableContainer.getVisibility() == View.VISIBLE) {
                        // add one more table with the DeltaE values
                        bos = new ByteArrayOutputStream();
                        viewBitmap = fragment.getBitmapFromView(fragment.tableContainerLLOuter3);
                        viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bitmapdata = bos.toByteArray();

                        bs = new ByteArrayInputStream(bitmapdata);

                        sisImg = JPEGFactory.createFromStream(pdfDocument, bs);

                        scalePerc = 1;
                        FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                        if (sisImg.getWidth() > pageContentWidth) {
                            scalePerc = pageContentWidth / sisImg.getWidth();
                        }

                        if (scalePerc * sisImg.getHeight() > 0.27f * pageContentHeight) {
                            scalePerc = 0.27f * pageContentHeight / sisImg.getHeight();
                        }

                        float deltaETableHeight = scalePerc * sisImg.getHeight();

                        // Placement restarts from the text bottom and subtracts every earlier
                        // height, including the cielab table just drawn, so this table lands below
                        // it.
                        imageHeight = 780 - addedLines * leading;

                        if (graphHeight > 0) {
                            imageHeight = imageHeight - graphHeight - 10.08f;
                        }

                        if (timeGraphHeight > 0) {
                            imageHeight = imageHeight - timeGraphHeight - 10.08f;
                        }

                        if (tableHeight > 0) {
                            imageHeight = imageHeight - tableHeight - 10.08f;
                        }

                        if (cielabTableHeight > 0) {
                            imageHeight = imageHeight - cielabTableHeight - 10.08f;
                        }

                        if (deltaETableHeight > 0) {
                            imageHeight = imageHeight - deltaETableHeight - 10.08f;
                        }

                        pdfStream.drawImage(sisImg, 40, imageHeight, scalePerc * sisImg.getWidth(), scalePerc * sisImg.getHeight());
                    }


                    // continue on a new page
                    pdfStream.close();
                    PDPage nextPage = new PDPage();
                    pdfDocument.addPage(nextPage);
                    pdfStream = new PDPageContentStream(pdfDocument, nextPage);
                    //we start the page normally, nothing was added
                    addedLines = 0;

                    // The fresh page has no text, so the top starts at 780 with no line offset.
                    imageHeight = 780;

                    bos = new ByteArrayOutputStream();
                    // With delta E enabled the web view container is captured, otherwise the
                    // chroma, hue and brightness layout.
                    if (AppConstants.deltaEEnabled) {
                        viewBitmap = fragment.getBitmapFromView(fragment.cielabWebViewContainer);
                    } else {
                        viewBitmap = fragment.getBitmapFromView(fragment.chromaHueAndBrightnessLL);
                    }
                    viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bitmapdata = bos.toByteArray();

                    bs = new ByteArrayInputStream(bitmapdata);

                    sisImg = JPEGFactory.createFromStream(pdfDocument, bs);

                    scalePerc = 1;
                    FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                    if (sisImg.getWidth() > pageContentWidth) {
                        scalePerc = pageContentWidth / sisImg.getWidth();
                    }

                    // Separate copies let the loop below shrink and move the image without losing
                    // the width-fit scale and the plain margin.
                    float scalePercFinal = scalePerc;
                    cielabViewHeight = scalePercFinal * sisImg.getHeight();
                    imageHeight = imageHeight - cielabViewHeight - 10.08f;
                    float marginXFinal = marginX;
                    // shrink the image and center it until it fits above the bottom margin
                    while (imageHeight < 20) {
                        // Each step undoes the last subtraction, lowers the scale by 0.01 and
                        // recomputes height and left edge: a 1600-pixel-tall view at 0.49 is 784
                        // points with lower edge −14.08, and three steps to 0.46 give 736 points
                        // and a lower edge of 33.92.
                        imageHeight = imageHeight + cielabViewHeight + 10.08f;
                        scalePercFinal -= 0.01;
                        cielabViewHeight = scalePercFinal * sisImg.getHeight();
                        // Centering puts the left edge at 40 + (532 − drawn width) / 2; when the
                        // loop never runs the image stays at the 40-point margin.
                        marginXFinal = marginX + pageContentWidth / 2 - sisImg.getWidth() * scalePercFinal / 2;
                        imageHeight = imageHeight - cielabViewHeight - 10.08f;
                    }


                    // This y equals the final imageHeight, since that started at 780, so the
                    // view's top sits 10.08 points below the 780 line.
                    pdfStream.drawImage(sisImg, marginXFinal, 780 - cielabViewHeight - 10.08f, scalePercFinal * sisImg.getWidth(), scalePercFinal * sisImg.getHeight());

                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }// end of cielab info PDF generation

            // Let's print the numerical table
            if (fragment.analysisTypesToBePerformed.indexOf("numerical") != -1) {

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    // The numerical table is only fitted to the width, with no height cap.
                    viewBitmap = fragment.getBitmapFromView(fragment.rvReadSampleSampleList);
                    viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                    PDImageXObject sisImg = JPEGFactory.createFromStream(pdfDocument, bs);

                    float scalePerc = 1;
                    FileLogger.debug(ResumeFragmentV2.TAG, "doInBackground: addedLines = " + addedLines);
                    if (sisImg.getWidth() > pageContentWidth) {
                        scalePerc = pageContentWidth / sisImg.getWidth();
                    }

                    float numericalTableHeight = scalePerc * sisImg.getHeight();

                    float imageHeight = 780 - addedLines * leading;

                    if (graphHeight > 0) {
                        imageHeight = imageHeight - graphHeight - 10.08f;
                    }

                    if (timeGraphHeight > 0) {
                        imageHeight = imageHeight - timeGraphHeight - 10.08f;
                    }

                    if (tableHeight > 0) {
                        imageHeight = imageHeight - tableHeight - 10.08f;
                    }

                    if (cielabTableHeight > 0) {
                        imageHeight = imageHeight - cielabTableHeight - 10.08f;
                    }

                    // Once the cielab view was drawn, placement restarts on that view's page just
                    // below it, replacing the sums computed above.
                    if (cielabViewHeight > 0) {
                        imageHeight = 780 - addedLines * leading - cielabViewHeight - 10.08f;
                    }

                    if (numericalTableHeight > 0) {
                        // The table's own height is subtracted with no extra gap, giving its lower
                        // edge.
                        imageHeight -= numericalTableHeight;
                    }

                    pdfStream.drawImage(sisImg, 40, imageHeight, scalePerc * sisImg.getWidth(), scalePerc * sisImg.getHeight());

                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            } // end of numerical data table PDF generation

            // The last content stream must be closed before saving; earlier ones were closed at
            // each page change.
            pdfStream.close();

            // Characters other than ASCII letters, digits, dots and hyphens in the report name
            // become underscores, so "My Report#1" is saved as My_Report_1.pdf in the documents
            // folder.
            task.pdfFilePath = documentsPath + File.separator + AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";
            pdfDocument.save(task.pdfFilePath);
            pdfDocument.close();
            // The flag is set only after save and close have returned; any exception before this
            // reaches the catch block, which sets it false.
            task.pdfCreated = true;
            FileLogger.debug(ResumeFragmentV2.TAG, "PDF file created " + documentsPath + File.separator + AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf");
            // The success toast and the progress-bar change are both handed off rather than
            // performed on this runnable's thread.
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(fragment.getContext(), "PDF file created " + task.pdfFilePath, Toast.LENGTH_SHORT).show();
                }
            });


            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.progressBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            task.pdfCreated = false;
            if (pdfDocument != null) {
                try {
                    if (pdfStream != null) {
                        pdfStream.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    pdfDocument.close();
                } catch (IOException ignored) {
                }
            }
            // The error toast is posted through the handler in the same way as the success toast.
            fragment.handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.time_analysis_result_save_error), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }
}
