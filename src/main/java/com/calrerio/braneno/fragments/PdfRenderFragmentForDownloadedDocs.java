/*
 * Shows a PDF from the app's docs folder one page at a time, as a bitmap in a pinch-zoomable image
 * view, with previous, next and share buttons. onCreateView reads the file name from the
 * "fileName" argument. onStart opens the file, copying it from the bundled assets when it is
 * absent, and renders the first page. onStop releases the page, the renderer and the descriptor.
 * showPage and updateButtons depend on currentPage and pdfRenderer, so they work only between
 * onStart and onStop.
 */
package com.calrerio.braneno.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.utils.PinchableImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.analysis.AppConstants;

public class PdfRenderFragmentForDownloadedDocs extends Fragment {

    /**
     * The renderer, descriptor and open page are created in openRenderer and showPage, and
     * closeRenderer sets all three back to null.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer.Page currentPage;
    private PinchableImageView imageView;
    private FloatingActionButton prevButton, nextButton, shareButton;
    /**
     * Page shown by onStart. onCreateView sets it to 0 and nothing changes it afterwards, so each
     * restart shows the first page again.
     */
    private int pageIndex;
    String fileName;
    private Context context;

    /**
     * Releases in the reverse order of opening (page, then renderer, then descriptor) and nulls
     * each one, so a second call does nothing.
     */
    private void closeRenderer() throws IOException {
        if (null != currentPage) {
            currentPage.close();
            currentPage = null;
        }
        if (null != pdfRenderer) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (null != fileDescriptor) {
            fileDescriptor.close();
            fileDescriptor = null;
        }
    }

    private void openRenderer(Context context) throws IOException {
        // we suppose that the documents save are present in our file system, in that specific folder . . .
        File docToOpen = new File(AppConstants.STORAGE_ROOT + File.separator + AppConstants.docsFolderName);
        // The document path is STORAGE_ROOT/docsFolderName/fileName. The same relative path is
        // used inside the assets to find the copy source.
        File file = new File(docToOpen + File.separator + fileName);
        // create file if doesn't exist
        if (!file.exists()) {
            // Copies in 1 KB chunks. If the parent folder does not exist or the asset is missing,
            // an IOException is thrown and reaches onStart.
            try (InputStream input = context.getAssets().open(AppConstants.STORAGE_ROOT + File.separator + AppConstants.docsFolderName + File.separator + fileName);
                 FileOutputStream output = new FileOutputStream(file)) {
                final byte[] buffer = new byte[1024];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
            }
        }

        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // This is the PdfRenderer we use to render the PDF.
        if (fileDescriptor != null) {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        }
    }

    private void sharePdf(Context context) {
        File docToShare = new File(AppConstants.STORAGE_ROOT + File.separator + AppConstants.docsFolderName);
        // Uses the same path as openRenderer, so it normally finds the file opened or copied in
        // onStart. If the file is absent, the tap does nothing.
        File pdf = new File(docToShare + File.separator + fileName);

        if (pdf.exists()) {
            // The authority must match a FileProvider declared in the manifest; otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri pdfURI = FileProvider.getUriForFile(
                    context,
                    "com.calrerio.braneno.provider",
                    pdf
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfURI);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_pdf));

            // When AppConstants asks for it, every activity able to receive the share intent is
            // explicitly granted read and write access to the URI, on top of the read flag set on
            // the intent.
            if (AppConstants.shouldGrantUriPermissions()) {
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, pdfURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            try {
                // If no app can be picked or the launch fails, a short toast is shown instead of
                // crashing.
                startActivity(chooser);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets the currently displayed page of the PDF.
     */
    private void showPage(int index) {
        // Indices at or past the page count are ignored. The low end is kept by updateButtons,
        // which disables the previous button on page 0.
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (null != currentPage) {
            // A PdfRenderer allows only one open page at a time, so the old page is closed before
            // openPage.
            try {
                currentPage.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Use `openPage` to open a specific page in PDF.
        currentPage = pdfRenderer.openPage(index);
        // Important: the destination bitmap must ALWAYS use ARGB_8888 config.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap is sized to the page's width and height in points. The null clip and
        // transform render the whole page into it.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // Display the page
        imageView.setImageBitmap(bitmap);
        updateButtons();
    }

    /**
     * Updates the state of 2 control buttons in response to the current page index.
     */
    private void updateButtons() {
        // Example: with 3 pages, index 0 disables previous and index 2 disables next; a one-page
        // file disables both buttons.
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();

        prevButton.setEnabled(0 != index);
        nextButton.setEnabled(index + 1 < pageCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pdf_render, container, false);
        pageIndex = 0;
        context = getActivity();
        // The arguments must be set; without a "fileName" entry the name is null.
        fileName = getArguments().getString("fileName");
        // Bind the button actions.
        prevButton = (FloatingActionButton) rootView.findViewById(R.id.buttonPreDoc);
        nextButton = (FloatingActionButton) rootView.findViewById(R.id.buttonNextDoc);
        shareButton = (FloatingActionButton) rootView.findViewById(R.id.shareFile);
        imageView = (PinchableImageView) rootView.findViewById(R.id.pdf_image);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons step from the page currently shown, so they only work after onStart
                // has opened a page.
                showPage(currentPage.getIndex() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(currentPage.getIndex() + 1);
            }
        });

        // doc share intent
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePdf(context);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // An IOException from opening or copying leaves the image empty and disables both
            // navigation buttons.
            openRenderer(getActivity());
            showPage(pageIndex);
        } catch (IOException e) {
            e.printStackTrace();
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        try {
            // Closing before super.onStop frees the file handle each time the fragment leaves the
            // screen; onStart opens it again.
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }
}
