/*
 * Builds a report PDF from the current contents of a ResumeFragment and saves it in the documents
 * directory, to be run off the UI thread. It writes a title and text block, wrapped to the page
 * width and paged by line count. It then embeds snapshots of the fragment's charts and tables,
 * chosen by analysisTypesToBePerformed, stacking each image below the ones already placed on the
 * same page. The shared PdfCreationTask carries the fragment in, and receives the file path and
 * the pdfCreated outcome. UI feedback is posted back through the activity and the fragment's
 * handler.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.graphics.Bitmap;
import android.view.View;

import com.calrerio.braneno.R;
import com.google.gson.JsonParser;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the report PDF from the fragment's current views and saves it under
 * AppConstants.DOCUMENTS_DIR. On success it stores the file path and sets pdfCreated to true on
 * the enclosing task; on any exception escaping the body it sets pdfCreated to false and posts
 * ShowPdfErrorSnackbarRunnable instead.
 */
class PdfCreationRunnable implements Runnable {
    /**
     * Shared with the enclosing task: run reads the fragment from it and writes pdfFilePath and
     * pdfCreated back, and the posted UI runnables receive this runnable so they can reach the
     * same task.
     */
    final PdfCreationTask task;

    PdfCreationRunnable (PdfCreationTask outerTask) {
        this.task = outerTask;
    }

    @Override
    public void run() {


        // Save pdf in designated directory
        String rootFolderPath = AppConstants.DOCUMENTS_DIR;
        File rootFoler = new File(rootFolderPath);
        // mkdir creates only the last path element, so the parent of DOCUMENTS_DIR must already
        // exist; if the directory is still missing, the save near the end fails into the outer
        // catch.
        if (!rootFoler.exists()) {
            FileLogger.debug("ResumeFragment", "Creating the directory to store all documents");
            rootFoler.mkdir();
        }
        // Declared outside the try so the catch block can close a partly built document.
        PDDocument document = null;
        try {
            ResumeFragment resumeFragment = this.task.fragment;

            // Hides the progress indicator on the UI thread before the work starts; the matching
            // ShowCircleRunnable is posted only on the success path.
            resumeFragment.getActivity().runOnUiThread(new HideCircleRunnable(this));

            // PDFBox on Android needs this initialisation, with a Context, before the standard
            // fonts and resources are used.
            PDFBoxResourceLoader.init(resumeFragment.getActivity());


            // create a new document and page
            document = new PDDocument();
            PDPage page = new PDPage();
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);

            PDFont font = PDType1Font.HELVETICA;


            // Parameters
            float fontSize = 12.0f;
            // Vertical space taken by one written line
            float lineSpacing = 1.2f * fontSize;


            // Calculate content area: left margin +40, right margin +40, top margin -40, bottom margin +40
            PDRectangle contentArea = page.getMediaBox();
            // With the default PDPage media box (US Letter, 612 x 792 points), the usable area is
            // 532 x 712 and writing starts at (40, 752).
            float pageWidth = contentArea.getWidth()-80;
            float pageHeight = contentArea.getHeight()-80;
            float startX = 40 + contentArea.getLowerLeftX();
            float startY = contentArea.getUpperRightY()-40;


            // set line spacing
            content.appendRawCommands(""+ fontSize +" TL\n");


            // Build text array to write the lines
            List<String> finalText = new ArrayList<>();
            // Stays the experiment name unless a flow title is resolved below; the analysis-name
            // check further down compares against it.
            String analysisTitle = resumeFragment.experimentName;

            // Parse the last_analysis_data to add the analysis flow name to the title:
            String lastAnalysisData = resumeFragment.executorActivity.getCalibrationData();
            // Calibration data that is empty or an empty JSON object means no flow is known, so
            // the title falls back to the experiment name.
            if ("".equals(lastAnalysisData) || "{}".equals(lastAnalysisData)) {
                finalText.add(resumeFragment.experimentName);
            }
            else{
                // Swaps the calibration JSON for the flow JSON keyed by its flow_id. A parse error
                // or missing flow_id here is outside the inner try, so it reaches the outer catch
                // and the whole report fails.
                lastAnalysisData = AppConstants.getFlowJson (new JsonParser().parse (lastAnalysisData).getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString());
                if ("{}".equals(lastAnalysisData)) {
                    finalText.add(resumeFragment.experimentName);
                }
                else{
                    try {
                        String flowTitle = new JsonParser().parse (lastAnalysisData).getAsJsonObject().getAsJsonPrimitive("analysis_title").getAsString();

                        // analysis_title holds a string resource name, not display text.
                        // getIdentifier returns 0 when no such resource exists, getString(0) then
                        // throws, and the catch below falls back to the experiment name.
                        int resId = resumeFragment.getResources().getIdentifier( flowTitle, "string", resumeFragment.getActivity().getPackageName() );

                        analysisTitle = resumeFragment.getString(  resId  );

                        finalText.add(analysisTitle);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        finalText.add(resumeFragment.experimentName);
                    }
                }
            }
            // finalText: Title
            finalText.add("\n\n");


            // Add the analysis name when it differs from the title
            if (!analysisTitle.equals(resumeFragment.analysisNameTextView.getText().toString())) {
                finalText.add(resumeFragment.analysisNameTextView.getText().toString());
                finalText.add("\n\n");
            }


            // Add the extra text
            finalText.add(resumeFragment.additionalInfoTextView.getText().toString().replaceAll("[\\r\\n]+", " "));
            finalText.add("\n\n");


            // Wrap text properly to fit the page size
            // BEGIN wrapping
            List<String> wrappedText = new ArrayList<String>();
            // Index of the last space at which the current text still fitted. It is -1 whenever a
            // new entry begins, because every path that finishes an entry resets it.
            int lastSpace = -1;
            Iterator<String> i = finalText.iterator();
            while (i.hasNext()) {
                String text = (String) i.next();
                while (text.length() > 0) {
                    // Handle line returns directly (do not apply wrapping on those)
                    if (text.equals ("\n\n")) {
                        wrappedText.add(text);
                        break;
                    }
                    // Finds the next space after the last accepted break; with no further space,
                    // the candidate break is the end of the text.
                    int spaceIndex = text.indexOf (new Character((char) 32), lastSpace + 1);

                    if (spaceIndex < 0) {
                        spaceIndex = text.length();
                    }

                    // Convert missing unicode character
                    text = text.replace("α", resumeFragment.getString(R.string.alpha));

                    // Calculate the width of the substring
                    String subString = text.substring(0, spaceIndex);
                    // getStringWidth returns glyph units per 1000 em, so multiplying by the font
                    // size and dividing by 1000 gives the width in points.
                    float size = fontSize * font.getStringWidth(subString) / 1000;

                    // Check if the size of the substring is larger than the page size - if that is the case -, wrap the line
                    if (size > pageWidth) {
                        // When not even the first word fits, the break falls at the end of that
                        // word, so an overlong word becomes its own line instead of being cut.
                        if (lastSpace < 0) {
                            lastSpace = spaceIndex;
                        }
                        // Example: "one two three" where "one two three" is too wide but "one two"
                        // fits. After lastSpace = 7, the check for "one two three" fails, "one
                        // two" is emitted, and text becomes "three".
                        subString = text.substring(0, lastSpace);
                        wrappedText.add(subString);
                        text = text.substring(lastSpace).trim();
                        lastSpace = -1;
                        // Start the next substring at position 0
                    } else if (spaceIndex == text.length()) {
                        wrappedText.add(text);
                        text = "";
                        lastSpace = -1;
                    } else {
                        // This prefix fits; remember the space and try to extend the line to the
                        // next word.
                        lastSpace = spaceIndex;
                    }
                }
            }
            // END wrapping


            // content with text
            content.beginText();
            content.setFont(font, fontSize);
            // Moves the text cursor to the top-left corner of the content area; every later move
            // is relative to the previous line.
            content.newLineAtOffset(startX, startY);
            int addedLines = 0;
            Iterator<String> i2 = wrappedText.iterator();
            while (i2.hasNext()) {
                String text = (String) i2.next();

                // New page when a page is full.
                if (addedLines == 28) {
                    content.endText();
                    content.close();
                    page = new PDPage();
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(font, fontSize);
                    contentArea = page.getMediaBox();
                    content.newLineAtOffset(contentArea.getLowerLeftX() + 40, contentArea.getUpperRightY() - 40);
                    addedLines = 0;
                }

                // Handle some specific cases directly
                if (text.equals ("\n\n")) {
                    // Paragraph breaks move down 10.08 points, less than a full text line, but
                    // still count towards the 28-line page limit and the image offsets below.
                    content.newLineAtOffset(0, -10.08f);
                    addedLines++;
                    continue;
                }
                // A line equal to the exp_name string resource is skipped without being counted.
                if (text.equals (resumeFragment.getActivity().getString(R.string.exp_name))) {
                    continue;
                }


                // Write the text:
                content.setFont(font, fontSize);
                content.showText(text);
                // Each written line moves the cursor down by the full line spacing, 14.4 points at
                // size 12.
                content.newLineAtOffset(0, -lineSpacing);
                addedLines++;
            }

            // Images are drawn outside the text object, so it has to be ended before any drawImage
            // call.
            content.endText();


            // Heights of the images placed so far, used to stack the following ones below them
            float lineChartHeight = 0;
            // The line chart is included only when no specific analysis types were requested.
            if (resumeFragment.analysisTypesToBePerformed.size() == 0) {

                // First write:
                if (addedLines > 20) {
                    // With more than 20 lines on the current page, the chart goes on a fresh page
                    // and the line count restarts at 0 for positioning.
                    content.close();
                    page = new PDPage();
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    addedLines = 0;
                }

                try {
                    PDImageXObject pdfImage;


                    // Convert chart to Bitmap
                    {
                        // The view is rendered to a bitmap, compressed to JPEG at quality 100, and
                        // embedded via JPEGFactory. The image's pixel size is then used directly
                        // as its size in points at scale 1.
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        final Bitmap bitmap = resumeFragment.getBitmapFromView (resumeFragment.lineChart);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        final byte[] byteArray = stream.toByteArray();

                        pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                        FileLogger.debug("ResumeFragment", "doInBackground: addedLines = "+addedLines);
                    }


                    // Resize the image to fit the page:
                    float imageScaleFactor = 1.0f;
                    // Only downscales. Example: a 1080 px wide bitmap gets 532 / 1080 ≈ 0.4926, so
                    // a 600 px tall one becomes about 295.6 points high.
                    if (pdfImage.getWidth()>pageWidth) {
                        imageScaleFactor = pageWidth/pdfImage.getWidth();
                    }
                    lineChartHeight = pdfImage.getHeight()*imageScaleFactor;

                    // Adapting to the number of written lines -> Translate vertically
                    float startPositionY = 780 - addedLines*lineSpacing;
                    if (lineChartHeight > 0) {
                        startPositionY = startPositionY - lineChartHeight - 20;
                    }


                    // Place picture
                    content.drawImage(pdfImage, 40, startPositionY, pdfImage.getWidth()*imageScaleFactor, pdfImage.getHeight()*imageScaleFactor);
                }
                catch (IOException e) {
                    // An embedding failure drops only this image; the PDF is still built and later
                    // sections stack on whatever heights were recorded.
                    e.printStackTrace();
                }
            }


            // Second write:
            float timeChartHeight = 0;
            // Included when "time" is among the requested analysis types; it captures the
            // lineChart view.
            if (resumeFragment.analysisTypesToBePerformed.indexOf("time")!=-1) {

                if (addedLines > 20) {
                    content.close();
                    page = new PDPage();
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    addedLines = 0;
                }

                try {
                    // TimeSeries graphs

                    PDImageXObject pdfImage;


                    // Convert chart to Bitmap
                    {
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        final Bitmap bitmap = resumeFragment.getBitmapFromView (resumeFragment.lineChart);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        final byte[] byteArray = stream.toByteArray();

                        pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                        FileLogger.debug("ResumeFragment", "doInBackground: addedLines = "+addedLines);
                    }


                    // Resize the image to fit the page:
                    float imageScaleFactor = 1.0f;
                    if (pdfImage.getWidth()>pageWidth) {
                        imageScaleFactor = pageWidth/pdfImage.getWidth();
                    }
                    // Recorded so later sections on this page can stack below this chart.
                    timeChartHeight = pdfImage.getHeight()*imageScaleFactor;

                    // Adapting to the number of written lines
                    float startPositionY = 780 - addedLines*lineSpacing;
                    // Each earlier image on the page, plus a 10.08-point gap, pushes this one
                    // further down before its own height is subtracted.
                    if (lineChartHeight > 0) {
                        startPositionY = startPositionY - lineChartHeight - 10.08f;
                    }
                    if (timeChartHeight > 0) {
                        startPositionY = startPositionY - timeChartHeight - 10.08f;
                    }


                    // Place picture
                    content.drawImage(pdfImage, 40, startPositionY, pdfImage.getWidth()*imageScaleFactor, pdfImage.getHeight()*imageScaleFactor);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Images may not take more than this height
            float maxImageHeight = pageHeight * 0.27f;


            float colorTableHeight = 0;
            if (resumeFragment.analysisTypesToBePerformed.indexOf("color")!=-1) {

                try {
                    // tableContainerLLOuter (color and photometer results)
                    PDImageXObject pdfImage;


                    // Convert table to Bitmap
                    {
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        final Bitmap bitmap = resumeFragment.getBitmapFromView(resumeFragment.tableContainerLLOuter);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        final byte[] byteArray = stream.toByteArray();

                        pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                        FileLogger.debug("ResumeFragment", "doInBackground: addedLines = " + addedLines);
                    }


                    // Resize the image to fit the page:
                    float imageScaleFactor = 1.0f;
                    if (pdfImage.getWidth() > pageWidth) {
                        imageScaleFactor = pageWidth / pdfImage.getWidth();
                    }
                    // The height cap can override the width scale. Example: 1080 x 900 px gives
                    // 0.4926 by width, which is 443 points tall, over the cap, so the scale
                    // becomes 192.24 / 900 ≈ 0.2136.
                    if (pdfImage.getHeight() * imageScaleFactor > maxImageHeight) {
                        imageScaleFactor = maxImageHeight / pdfImage.getHeight();
                    }
                    colorTableHeight = pdfImage.getHeight() * imageScaleFactor;

                    FileLogger.debug("ResumeFragment", ".-.-.-.-.-.-.-.-.-.-.-.-. 1. scale = " + imageScaleFactor);


                    // Same stacking as the charts: start from the text bottom and subtract every
                    // earlier height on the page, then this table's own height.
                    float startPositionY = 780 - addedLines * lineSpacing;
                    if (lineChartHeight > 0) {
                        startPositionY = startPositionY - lineChartHeight - 10.08f;
                    }
                    if (timeChartHeight > 0) {
                        startPositionY = startPositionY - timeChartHeight - 10.08f;
                    }
                    if (colorTableHeight > 0) {
                        startPositionY = startPositionY - colorTableHeight - 10.08f;
                    }


                    // Write image
                    content.drawImage(pdfImage, 40, startPositionY, pdfImage.getWidth() * imageScaleFactor, pdfImage.getHeight() * imageScaleFactor);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }


            float cielabTableHeight = 0;
            float chromaChartHeight = 0;
            // The CIELAB section draws the CIELAB table and, optionally, the Delta E table on the
            // current page. It always finishes on a new page with the chroma/hue chart or CIELAB
            // plot.
            if (resumeFragment.analysisTypesToBePerformed.indexOf("cielab")!=-1) {

                try {
                    // Declared outside the inner block so the Delta E table can be placed relative
                    // to the CIELAB table's position.
                    float startPositionY;
                    {
                        // CIELAB table

                        PDImageXObject pdfImage;


                        // Convert table to Bitmap
                        {
                            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            final Bitmap bitmap = resumeFragment.getBitmapFromView(resumeFragment.tableContainerLLOuter2);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            final byte[] byteArray = stream.toByteArray();

                            pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                            FileLogger.debug("ResumeFragment", "doInBackground: addedLines = " + addedLines);
                        }


                        // Resize the image to fit the page:
                        float imageScaleFactor = 1.0f;
                        if (pdfImage.getWidth() > pageWidth) {
                            imageScaleFactor = pageWidth / pdfImage.getWidth();
                        }
                        if (pdfImage.getHeight() * imageScaleFactor > maxImageHeight) {
                            imageScaleFactor = maxImageHeight / pdfImage.getHeight();
                        }
                        cielabTableHeight = pdfImage.getHeight() * imageScaleFactor;

                        FileLogger.debug("ResumeFragment", ".-.-.-.-.-.-.-.-.-.-.-.-. 1. scale = " + imageScaleFactor);


                        startPositionY = 780 - addedLines * lineSpacing;
                        if (lineChartHeight > 0) {
                            startPositionY = startPositionY - lineChartHeight - 10.08f;
                        }
                        if (timeChartHeight > 0) {
                            startPositionY = startPositionY - timeChartHeight - 10.08f;
                        }
                        if (colorTableHeight > 0) {
                            startPositionY = startPositionY - colorTableHeight - 10.08f;
                        }
                        if (cielabTableHeight > 0) {
                            startPositionY = startPositionY - cielabTableHeight - 10.08f;
                        }


                        content.drawImage(pdfImage, 40, startPositionY, pdfImage.getWidth() * imageScaleFactor, pdfImage.getHeight() * imageScaleFactor);
                    }


                    // The Delta E table is added only when the feature flag is on and its
                    // container is currently shown on screen.
                    if (AppConstants.deltaEEnabled && resumeFragment.deltaEtableContainer.getVisibility() == View.VISIBLE) {
                        // Delta E table below the CIELAB table
                        PDImageXObject pdfImage;
                        {
                            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            final Bitmap bitmap = resumeFragment.getBitmapFromView(resumeFragment.tableContainerLLOuter3);

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            final byte[] byteArray = stream.toByteArray();

                            pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                            FileLogger.debug("ResumeFragment", "doInBackground: addedLines = " + addedLines);
                        }


                        // Resize the image to fit the page:
                        float imageScaleFactor = 1.0f;
                        if (pdfImage.getWidth() > pageWidth) {
                            imageScaleFactor = pageWidth / pdfImage.getWidth();
                        }
                        if (pdfImage.getHeight() * imageScaleFactor > maxImageHeight) {
                            imageScaleFactor = maxImageHeight / pdfImage.getHeight();
                        }


                        // Measured from the CIELAB table's lower-left corner, so this table sits
                        // directly below it with a 10.08-point gap.
                        float scaledImageHeight = pdfImage.getHeight() * imageScaleFactor;
                        if (scaledImageHeight > 0) {
                            startPositionY = startPositionY - scaledImageHeight - 10.08f;
                        }


                        content.drawImage(pdfImage, 40, startPositionY, pdfImage.getWidth() * imageScaleFactor, pdfImage.getHeight() * imageScaleFactor);
                    }


                    // Always starts a new page for the chart. Resetting the line count and earlier
                    // heights makes a following numerical section stack only below that chart.
                    content.close();
                    page = new PDPage();
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    addedLines = 0;
                    lineChartHeight = 0;
                    timeChartHeight = 0;
                    colorTableHeight = 0;
                    cielabTableHeight = 0;


                    {
                        // Chroma and Hue chart or CIELAB plot on the new page

                        PDImageXObject pdfImage;


                        // Convert view to Bitmap
                        {
                            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            final Bitmap bitmap;
                            // Which view is captured depends on the Delta E flag: the
                            // chroma/hue/brightness layout without it, the CIELAB plot container
                            // with it.
                            if (!AppConstants.deltaEEnabled) {
                                bitmap = resumeFragment.getBitmapFromView(resumeFragment.chromaHueAndBrightnessLL);
                            }
                            else {
                                bitmap = resumeFragment.getBitmapFromView(resumeFragment.cielabWebViewContainer);
                            }

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            final byte[] byteArray = stream.toByteArray();

                            pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                            FileLogger.debug("ResumeFragment", "doInBackground: addedLines = " + addedLines);
                        }


                        // Resize the image to fit the page:
                        float imageScaleFactor = 1.0f;
                        if (pdfImage.getWidth() > pageWidth) {
                            imageScaleFactor = pageWidth / pdfImage.getWidth();
                        }
                        chromaChartHeight = pdfImage.getHeight() * imageScaleFactor;


                        float startPositionX = 40;
                        // Places the chart's top 10.08 points below the 780 line on the fresh
                        // page.
                        startPositionY = 780 - chromaChartHeight - 10.08f;

                        // Shrink the image and center it horizontally until it fits on the page
                        while (startPositionY < 20) {
                            startPositionY = startPositionY + chromaChartHeight + 10.08f;
                            imageScaleFactor -= 0.01;

                            chromaChartHeight = pdfImage.getHeight() * imageScaleFactor;
                            startPositionX = 40 + pageWidth / 2 - pdfImage.getWidth() * imageScaleFactor / 2;
                            startPositionY = startPositionY - chromaChartHeight - 10.08f;
                        }

                        // Recomputed from the final height, which gives the same position the loop
                        // ended with.
                        startPositionY = 780 - chromaChartHeight - 10.08f;

                        // Place picture
                        content.drawImage(pdfImage, startPositionX, startPositionY, pdfImage.getWidth() * imageScaleFactor, pdfImage.getHeight() * imageScaleFactor);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // The sample list is added when "numerical" is requested.
            if (resumeFragment.analysisTypesToBePerformed.indexOf("numerical")!=-1) {
                try {
                    PDImageXObject pdfImage;


                    // Convert sample list to Bitmap
                    {
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        final Bitmap bitmap = resumeFragment.getBitmapFromView(resumeFragment.rvReadSampleSampleList);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        final byte[] byteArray = stream.toByteArray();

                        pdfImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray));
                        FileLogger.debug("ResumeFragment", "doInBackground: addedLines = " + addedLines);
                    }


                    // Resize the image to fit the page:
                    float imageScaleFactor = 1.0f;
                    if (pdfImage.getWidth() > pageWidth) {
                        imageScaleFactor = pageWidth / pdfImage.getWidth();
                    }
                    float scaledImageHeight = pdfImage.getHeight() * imageScaleFactor;


                    // The sample list stacks below every section placed before it on the same page,
                    // using the same heights. No gap follows its own height.
                    float startPositionY = 780 - addedLines * lineSpacing;
                    if (lineChartHeight > 0) {
                        startPositionY = startPositionY - lineChartHeight - 10.08f;
                    }
                    if (timeChartHeight > 0) {
                        startPositionY = startPositionY - timeChartHeight - 10.08f;
                    }
                    if (colorTableHeight > 0) {
                        startPositionY = startPositionY - colorTableHeight - 10.08f;
                    }
                    if (cielabTableHeight > 0) {
                        startPositionY = startPositionY - cielabTableHeight - 10.08f;
                    }
                    if (chromaChartHeight > 0) {
                        startPositionY = startPositionY - chromaChartHeight - 10.08f;
                    }
                    if (scaledImageHeight > 0) {
                        startPositionY = startPositionY - scaledImageHeight;
                    }


                    content.drawImage(pdfImage, 40, startPositionY, pdfImage.getWidth() * imageScaleFactor, pdfImage.getHeight() * imageScaleFactor);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Save document
            content.close();
            // The path is assigned to the task inside the call, so pdfFilePath is set even if the
            // save then throws. Characters other than letters, digits, dot and hyphen become
            // underscores, so "My Report#1" is saved as "My_Report_1.pdf".
            document.save(this.task.pdfFilePath = new StringBuilder().append(rootFolderPath).append(File.separator).append(AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_")).append(".pdf").toString());
            document.close();


            // Set only after a successful save and close; the error path sets it to false.
            this.task.pdfCreated = true;
            FileLogger.debug("ResumeFragment", "PDF file created " + rootFolderPath + File.separator + AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf");


            // The success snackbar goes through the fragment's handler, and the progress indicator
            // is restored through runOnUiThread.
            resumeFragment.handler.post(new ShowPdfCreatedSnackbarRunnable(this));


            resumeFragment.getActivity().runOnUiThread(new ShowCircleRunnable(this));


        }
        catch (final Exception e) {
            // Reached by any exception not caught by a per-image handler, including title parsing
            // and resource lookups.
            e.printStackTrace();
            // Closes the partial document and releases its resources; a failure to close is only
            // printed, so the error snackbar is still posted.
            if (document != null) {
                try {
                    document.close();
                }
                catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            this.task.pdfCreated = false;
            // Reads the fragment through the task, because the local resumeFragment is out of
            // scope here.
            this.task.fragment.handler.post(new ShowPdfErrorSnackbarRunnable(this));
        }
    }
}
