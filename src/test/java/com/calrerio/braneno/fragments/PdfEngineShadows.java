/*
 * Two Robolectric shadows replace PdfRenderer and its Page. The renderer loads the whole document
 * from the file descriptor when it is constructed. Each page opened from it copies its index and
 * media-box size from that loaded document, reaching it by extracting the renderer's shadow. A
 * page can therefore be opened only while its renderer's document is still open. Robolectric
 * applies these shadows only where a test's config lists them.
 */
package com.calrerio.braneno.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the device's PDF engine (the platform's native PdfRenderer, which a JVM lacks):
 * the document's pages and their sizes are read with PDFBox-Android; rendering leaves the bitmap
 * as it is.
 */
public final class PdfEngineShadows {

    @Implements(PdfRenderer.class)
    public static class Renderer {
        /**
         * The platform PdfRenderer this shadow backs; openPage passes it on, so Page's constructor
         * can find this shadow again.
         */
        @RealObject PdfRenderer real;
        PDDocument document;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // Reads the entire document up front; a failing load throws IOException out of the
            // renderer's constructor.
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        }

        @Implementation
        protected int getPageCount() {
            return document.getNumberOfPages();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a real Page reflectively, which makes Robolectric run the Page shadow's
            // __constructor__ with this renderer and index; an index out of range fails inside
            // PDFBox's getPage.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() throws IOException {
            // Closes the PDFBox document, after which new pages can no longer read their sizes.
            document.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        int index;
        /**
         * Sizes are in PDF points, truncated by the int cast: a media box 595.5 wide gives 595.
         */
        int width;
        int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Reaches the renderer's shadow to read the document it loaded.
            Renderer engine = Shadow.extract(renderer);
            this.index = index;
            this.width = (int) engine.document.getPage(index).getMediaBox().getWidth();
            this.height = (int) engine.document.getPage(index).getMediaBox().getHeight();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
