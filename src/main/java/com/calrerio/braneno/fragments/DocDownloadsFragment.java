/*
 * Lists documents held on an FTP server in up to four category tables (handbook, guidelines, tips
 * and others) and keeps local PDF copies in storageDir up to date. When the device is online,
 * onCreateView starts MetadataFetchTask, and its result flows through processMetadata into rows
 * built by FileRowBuilder and then into one batch download of new or outdated files. When the
 * device is offline, or the metadata cannot be used, loadLocalFiles rebuilds the tables from the
 * downloadedFiles record kept in SharedPreferences. Background tasks and main-thread runnables
 * share the downloadedFiles array, the progressDialog field and the per-table shown flags, and
 * view changes made from background work are posted through uiHandler so they run in order on the
 * main thread. A monitor checks NetworkCommUtils.connected once a second and calls back into the
 * hosting activity when the connection returns.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPClient;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.DocDownloadsActivity;
import com.calrerio.braneno.activities.PdfRenderActivityForDownloadedDocs;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocDownloadsFragment extends Fragment {
    /**
     * Roboto Light face loaded in onCreateView and applied to table headers and to each file row
     * built by FileRowBuilder.
     */
    Typeface typeface;
    /**
     * Handler on the main looper. Posted runnables run in the order they are posted, so a header
     * posted by initTable always lands before the rows posted after it, and markLastRowsRounded
     * sees the last row of each table.
     */
    Handler uiHandler;
    /**
     * Table for the handbook category. The other three tables hold guidelines, tips, and every
     * entry whose category matches none of the named ones.
     */
    private TableLayout docTable;
    private TableLayout guidelinesTable;
    private TableLayout tipsTable;
    private TableLayout othersTable;
    private LinearLayout offlineContainer;
    private LinearLayout selectorsContainer;
    private RelativeLayout.LayoutParams firstLayoutParams;
    private RelativeLayout.LayoutParams secondLayoutParams;
    private RelativeLayout.LayoutParams thirdLayoutParams;
    private RelativeLayout.LayoutParams fourthLayoutParams;
    /**
     * Set to true once the table's header has been posted, so a later refresh adds no second
     * header. The checkbox listeners also use these flags to ignore toggles for tables that were
     * never built. Clearing rows never resets them.
     */
    private boolean handbookTableShown = false;
    private boolean guidelinesTableShown = false;
    private boolean tipsTableShown = false;
    private boolean othersTableShown = false;
    private CheckBox handbookCheckbox;
    private CheckBox guidelinesCheckbox;
    private CheckBox tipsCheckbox;
    private CheckBox othersCheckbox;
    /**
     * Private preference file that holds the downloadedFiles record between launches.
     */
    private SharedPreferences prefs;
    private String downloadedFilesKey = "downloaded_files_data";
    /**
     * One JSON object per file saved in storageDir, holding the file name, version, category,
     * date, language, doc type, sort order and title. Every change is written back through
     * saveDownloadedFiles, and the version comparisons that decide whether to re-download read
     * from it.
     */
    private JsonArray downloadedFiles;
    /**
     * Shared by every task. Each task's onPreExecute replaces it with a new dialog, and each
     * onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Folder for downloaded PDFs, built in onCreateView from AppConstants.STORAGE_ROOT and the
     * docs folder name. Every write and delete is checked against it with isInStorageDir.
     */
    File storageDir;

    /**
     * Null until a metadata file has been parsed. processMetadata then narrows it to entries in
     * the chosen language with a supported doc type, and downloadNewOrOutdatedFiles walks that
     * narrowed list.
     */
    JsonArray serverFiles = null;

    /**
     * FileRowBuilder appends the TextView of each row it builds.
     */
    ArrayList<TextView> rowViews = new ArrayList<>();
    private ArrayList<TextView> otherTextViews = new ArrayList<>();
    private TextView noFilesText;


    private Gson gson;
    /**
     * Loop flag for startInternetMonitor. The monitor stops when onStop or onBecameOnline sets it
     * to false.
     */
    private boolean monitoringInternet = true;
    /**
     * Holds "online" or "offline". It is set in onCreateView before the monitor starts, because
     * the monitor's runnable calls equals on it.
     */
    private String connectionState;
    private View rootView;
    private RelativeLayout documentsContainer;
    private int columnCount = 2;
    /**
     * Pixel width per column, computed in onCreateView before any table is built, because
     * initTable and FileRowBuilder read it.
     */
    int columnWidth;

    /**
     * Makes sure the batch download in MetadataReadyRunnable runs at most once for this fragment
     * instance.
     */
    boolean initialDownloadDone = false;


    /**
     * The row is built in a posted FileRowBuilder rather than directly, so it is created on the
     * main thread after any header that initTable posted earlier for the same table.
     */
    private void addFileRow(final TableLayout table, final DocEntry entry) {
        uiHandler.post(new FileRowBuilder(this, entry, table));
    }


    /**
     * Rebuilds the tables from downloadedFiles without any network use. A background pass drops
     * records whose file is no longer on disk, turns the rest into DocEntry objects with their
     * on-disk size, sorts them and posts populateTables. If nothing remains and no table has any
     * rows, only the no-files text is shown. A progress dialog covers the whole pass.
     */
    final void loadLocalFiles() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                final ArrayList<DocEntry> localFiles = new ArrayList<>();
                ArrayList<JsonObject> missingFiles = new ArrayList<>();
                // Each record must carry every metadata key read below, because getAsString on a
                // missing key throws.
                for (int i = 0; i < downloadedFiles.size(); i++) {
                    JsonObject fileEntry = downloadedFiles.get(i).getAsJsonObject();
                    File requiredFile = new File(storageDir + File.separator + fileEntry.get(AppConstants.fileNameKey).getAsString());
                    // Missing files are only collected here and removed after the loop, because
                    // removing entries from the array during this index-based loop would shift
                    // later entries and skip them.
                    if (!requiredFile.exists()) {
                        missingFiles.add(fileEntry);
                    } else {
                        DocEntry localEntry = new DocEntry();
                        localEntry.fileName = fileEntry.get(AppConstants.fileNameKey).getAsString();
                        localEntry.category = fileEntry.get(AppConstants.categoryKey).getAsString();
                        localEntry.date = fileEntry.get(AppConstants.dateKey).getAsString();
                        localEntry.language = fileEntry.get(AppConstants.languageKey).getAsString();
                        localEntry.docType = fileEntry.get(AppConstants.docTypeKey).getAsString();
                        localEntry.sortOrder = fileEntry.get(AppConstants.sortOrderKey).getAsString();
                        localEntry.version = fileEntry.get(AppConstants.versionKey).getAsString();
                        localEntry.title = fileEntry.get(AppConstants.titleKey).getAsString();
                        // The size comes from the file on disk, because the stored record has no
                        // size field.
                        localEntry.fileSize = new File(storageDir + File.separator + localEntry.fileName).length();
                        localFiles.add(localEntry);

                    }
                }
                // JsonArray.remove(JsonElement) removes by equality, and the list is saved once
                // after all removals instead of once per file.
                if (missingFiles.size() > 0) {
                    for (JsonObject missingFileEntry : missingFiles) {
                        FileLogger.debug("DocDownloadsFragment", "File " + missingFileEntry.get(AppConstants.fileNameKey).getAsString() + "should be available but could not be found");
                        downloadedFiles.remove(missingFileEntry);
                    }
                    saveDownloadedFiles();
                }
                if (localFiles.size() > 0) {
                    // DocEntry.compareTo sorts by descending numeric sortOrder, so the entry with
                    // the highest sort order is listed first.
                    Collections.sort(localFiles);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            populateTables(localFiles);
                        }
                    });
                } else {
                    //No local files and no table is ready. Display text warning the user that no files are available
                    if (docTable.getChildCount() == 0 && guidelinesTable.getChildCount() == 0 && tipsTable.getChildCount() == 0 && othersTable.getChildCount() == 0) {
                        // The no-files text is shown only when all four tables are empty, so rows
                        // left from an earlier metadata pass stay visible without the warning.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                noFilesText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // Dismissal is wrapped in a try because the dialog's window may already be
                    // gone, for example after the activity has been closed, and the error is only
                    // logged.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    FileLogger.debug("DocDownloadsFragment", "Showing dialog 1 dismissed");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground. The dialog cannot be cancelled,
                // so it stays up until onPostExecute.
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                try {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    FileLogger.debug("DocDownloadsFragment", "Showing dialog 1");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Works out which entries of serverFiles need downloading and hands them to downloadFiles as
     * one batch. A server entry is skipped only when its file exists in storageDir and its record
     * in downloadedFiles has a version at least as high as the server's. Nothing happens while
     * offline. serverFiles must be non-null, and MetadataReadyRunnable checks this before calling.
     */
    final void downloadNewOrOutdatedFiles() {
        //Determines which files must be downloaded
        if (NetworkCommUtils.connected) {
            ArrayList<DocEntry> docsToDownload = new ArrayList<>();
            // Example: if the local record has version "3" and the server has version "4", then 3
            // < 4 and the file is queued. With "4" against "4" it is skipped. If the file exists
            // but has no record, needsDownload stays true and the file is fetched again.
            for (int i = 0; i < serverFiles.size(); i++) {
                boolean needsDownload = true;
                JsonObject fileJsonObject = serverFiles.get(i).getAsJsonObject();
                File fileToCheck = new File(storageDir + File.separator + fileJsonObject.get(AppConstants.fileNameKey).getAsString());
                if (fileToCheck.exists()) {
                    //Verify that the downloaded version of a file is the same as the server version. Batch download happens after metadata file is fetched.
                    for (int j = 0; j < downloadedFiles.size(); j++) {
                        JsonObject localFileJsonObject = downloadedFiles.get(j).getAsJsonObject();
                        String localFileName = localFileJsonObject.get(AppConstants.fileNameKey).getAsString();
                        if (fileJsonObject.get(AppConstants.fileNameKey).getAsString().equals(localFileName)) {
                            //The file exists in the version of the local files table. Compare versions to see if the local file must be updated.
                            String downloadedVersion = localFileJsonObject.get(AppConstants.versionKey).getAsString();
                            // Versions are compared as integers, so "10" counts as newer than "9".
                            // A value that is not a number throws NumberFormatException.
                            if (Integer.parseInt(downloadedVersion) < Integer.parseInt(fileJsonObject.get(AppConstants.versionKey).getAsString())) {
                                FileLogger.debug("DocDownloadsFragment", "File " + fileJsonObject.get(AppConstants.fileNameKey).getAsString() + " is outdated (downloaded v. is " + downloadedVersion + " available v. is " + fileJsonObject.get(AppConstants.versionKey).getAsString() + ")");
                                break;
                            } else {
                                FileLogger.debug("DocDownloadsFragment", "File " + fileJsonObject.get(AppConstants.fileNameKey).getAsString() + " has already been downloaded and is is up to date");
                                needsDownload = false;
                                break;
                            }
                        }
                    }
                }
                if (needsDownload) {
                    DocEntry serverDoc = new DocEntry();
                    serverDoc.fileName = fileJsonObject.get(AppConstants.fileNameKey).getAsString();
                    serverDoc.category = fileJsonObject.get(AppConstants.categoryKey).getAsString();
                    serverDoc.date = fileJsonObject.get(AppConstants.dateKey).getAsString();
                    serverDoc.language = fileJsonObject.get(AppConstants.languageKey).getAsString();
                    serverDoc.docType = fileJsonObject.get(AppConstants.docTypeKey).getAsString();
                    serverDoc.sortOrder = fileJsonObject.get(AppConstants.sortOrderKey).getAsString();
                    serverDoc.version = fileJsonObject.get(AppConstants.versionKey).getAsString();
                    serverDoc.title = fileJsonObject.get(AppConstants.titleKey).getAsString();
                    // The server tag "en_us" is stored as "en", the same language code that
                    // processMetadata compares against.
                    if ("en_us".equals(serverDoc.language)) {
                        serverDoc.language = "en";
                    }
                    docsToDownload.add(serverDoc);
                }
            }
            // An empty list starts no task, so no progress dialog appears when everything is up to
            // date.
            if (docsToDownload.size() > 0) {
                downloadFiles(docsToDownload);
            }
        }
    }


    //Used only on taps
    final void downloadFile(final DocEntry entry, final boolean openWhenFinished, final boolean shareWhenFinished) {
        // Downloads one file when the user taps a row, then opens or shares it if asked. It
        // follows the same FTP sequence as downloadFiles but uses its own connection, and
        // afterwards it replaces any earlier record of the file in downloadedFiles. A failed login
        // or any IOException shows an error dialog once the task ends. While offline it only shows
        // a toast.
        if (NetworkCommUtils.connected) {
            FileLogger.debug("DocDownloadsFragment", "The file has not been downloaded yet. Retrieving it from server...");
            //The file has not be downloaded yet
            new AsyncTask<Void, Void, Void>() {
                // Written on the worker thread and read in onPostExecute. AsyncTask makes values
                // written in doInBackground visible to onPostExecute.
                boolean exceptionOccurred = false;

                @Override
                protected Void doInBackground(final Void... args) {
                    try {
                        FTPClient ftpClient = new FTPClient();
                        ftpClient.setConnectTimeout(NetworkCommUtils.connectTimeout);
                        ftpClient.setDataTimeout(NetworkCommUtils.setupTimeout);
                        // DNS lookup happens here on the worker thread. An unknown host throws
                        // UnknownHostException, which is an IOException and is handled by the
                        // catch below.
                        ftpClient.connect(InetAddress.getByName(AppConstants.ftpHost), AppConstants.ftpPort);
                        boolean loginResult = ftpClient.login(AppConstants.ftpUser, AppConstants.ftpPassword);
                        // The directory change runs before the check, so getReplyCode reports the
                        // reply to this command. The download goes ahead only if the login
                        // succeeded and the remote directory was entered.
                        ftpClient.changeWorkingDirectory(AppConstants.ftpRemoteDir + File.separator);
                        if (loginResult && FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                            if (!storageDir.exists()) {
                                storageDir.mkdirs();
                            }
                            // Binary mode keeps PDF bytes unchanged, and passive mode has the
                            // client open the data connection.
                            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                            ftpClient.enterLocalPassiveMode();
                            File pdfFile = new File(storageDir + File.separator + entry.fileName);
                            // The name from the server is resolved against storageDir. A name such
                            // as "../x.pdf" points outside the folder and is refused before
                            // anything is written.
                            if (!isInStorageDir(pdfFile)) {
                                throw new IOException("File name outside the documents folder: " + entry.fileName);
                            }
                            FileOutputStream outputStream = new FileOutputStream(pdfFile);
                            // The path is relative to the remote working directory set above.
                            // retrieveFile returns false when the server refuses the transfer.
                            boolean retrieved = ftpClient.retrieveFile("./" + entry.fileName, outputStream);
                            outputStream.close();
                            ftpClient.logout();
                            ftpClient.disconnect();
                            // The check comes after the stream is closed and the session is ended,
                            // so those steps run whether or not the transfer worked.
                            if (!retrieved) {
                                throw new IOException("File not retrieved: " + entry.fileName);
                            }
                            // Marks the tapped row's entry, so a later tap on the same row opens
                            // the local copy instead of downloading it again.
                            entry.downloaded = true;
                            JsonObject docEntry = new JsonObject();
                            docEntry.addProperty(AppConstants.fileNameKey, entry.fileName);
                            docEntry.addProperty(AppConstants.sortOrderKey, entry.sortOrder);
                            docEntry.addProperty(AppConstants.versionKey, entry.version);
                            docEntry.addProperty(AppConstants.categoryKey, entry.category);
                            docEntry.addProperty(AppConstants.dateKey, entry.date);
                            docEntry.addProperty(AppConstants.languageKey, entry.language);
                            docEntry.addProperty(AppConstants.docTypeKey, entry.docType);
                            docEntry.addProperty(AppConstants.titleKey, entry.title);
                            //Remove possible older version of the file from the downloaded files table
                            for (int i = 0; i < downloadedFiles.size(); i++) {
                                JsonObject localFileJsonObject = downloadedFiles.get(i).getAsJsonObject();
                                String localFileName = localFileJsonObject.get(AppConstants.fileNameKey).getAsString();
                                if (entry.fileName.equals(localFileName)) {
                                    downloadedFiles.remove(localFileJsonObject);
                                    saveDownloadedFiles();
                                    break;
                                }
                            }
                            downloadedFiles.add(docEntry);
                            saveDownloadedFiles();
                            FileLogger.debug("DocDownloadsFragment", "File downloaded");
                            // Open takes precedence over share. Both calls run here on the worker
                            // thread, after the record has been saved.
                            if (openWhenFinished) {
                                openPdf(entry.fileName);
                            } else if (shareWhenFinished) {
                                shareFile(pdfFile);
                            }
                        } else {
                            // A failed login or a refused directory change is treated like an
                            // exception and leads to the same error dialog.
                            exceptionOccurred = true;
                        }
                    } catch (IOException e) {
                        exceptionOccurred = true;
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        FileLogger.debug("DocDownloadsFragment", "Showing dialog 4 dismissed");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The dialog is posted to the main looper and has only an OK button that does
                    // nothing further.
                    if (exceptionOccurred) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(getString(R.string.doc_error)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                }

                @Override
                protected void onPreExecute() {
                    // Same blocking dialog setup as in the other tasks. It replaces whatever the
                    // shared progressDialog field held before.
                    progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    try {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        FileLogger.debug("DocDownloadsFragment", "Showing dialog 4");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline taps only get this toast, and the row stays as it was.
            Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
        }
    }


    //Used when the metadata has just been refreshed
    private void downloadFiles(final ArrayList<DocEntry> entries) {
        //Download doc batch after the metadata file has been downloaded
        FileLogger.debug("DocDownloadsFragment", "Retrieving files from server...");
        // Downloads each entry over its own FTP connection, one after another, updating the dialog
        // to show the current position. A failure on one file is logged and the loop moves on to
        // the next. If any file failed, a toast appears afterwards and loadLocalFiles redraws the
        // tables from what is on disk.
        new AsyncTask<Void, Void, Void>() {
            boolean exceptionOccurred = false;

            @Override
            protected Void doInBackground(final Void... args) {
                // The 1-based counter is copied into the final variable i for each pass, so each
                // posted runnable keeps its own value. With three entries the dialog shows 1 of 3,
                // 2 of 3 and 3 of 3 in turn.
                int n = 1;
                for (final DocEntry entry : entries) {
                    final int i = n;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(getString(R.string.please_wait_downloading, i, entries.size()));
                        }
                    });
                    n++;
                    try {
                        // A new client, login and disconnect for every file. A failed connection
                        // affects only that entry.
                        FTPClient ftpClient = new FTPClient();
                        ftpClient.setConnectTimeout(NetworkCommUtils.connectTimeout);
                        ftpClient.setDataTimeout(NetworkCommUtils.setupTimeout);
                        ftpClient.connect(InetAddress.getByName(AppConstants.ftpHost), AppConstants.ftpPort);
                        boolean loginResult = ftpClient.login(AppConstants.ftpUser, AppConstants.ftpPassword);
                        ftpClient.changeWorkingDirectory(AppConstants.ftpRemoteDir + File.separator);
                        if (loginResult && FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                            if (!storageDir.exists()) {
                                storageDir.mkdirs();
                            }
                            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                            ftpClient.enterLocalPassiveMode();
                            // Same storageDir containment check as in downloadFile. A refused name
                            // throws, sets the flag and is logged, and the loop continues.
                            File pdfFile = new File(storageDir + File.separator + entry.fileName);
                            if (!isInStorageDir(pdfFile)) {
                                throw new IOException("File name outside the documents folder: " + entry.fileName);
                            }
                            FileOutputStream outputStream = new FileOutputStream(pdfFile);
                            boolean retrieved = ftpClient.retrieveFile("./" + entry.fileName, outputStream);
                            outputStream.close();
                            ftpClient.logout();
                            ftpClient.disconnect();
                            if (!retrieved) {
                                throw new IOException("File not retrieved: " + entry.fileName);
                            }
                            entry.downloaded = true;
                            JsonObject docEntry = new JsonObject();
                            docEntry.addProperty(AppConstants.fileNameKey, entry.fileName);
                            docEntry.addProperty(AppConstants.sortOrderKey, entry.sortOrder);
                            docEntry.addProperty(AppConstants.versionKey, entry.version);
                            docEntry.addProperty(AppConstants.categoryKey, entry.category);
                            docEntry.addProperty(AppConstants.dateKey, entry.date);
                            docEntry.addProperty(AppConstants.languageKey, entry.language);
                            docEntry.addProperty(AppConstants.docTypeKey, entry.docType);
                            docEntry.addProperty(AppConstants.titleKey, entry.title);
                            //Remove possible older version of the file from the downloaded files table
                            for (int j = 0; j < downloadedFiles.size(); j++) {
                                JsonObject localFileJsonObject = downloadedFiles.get(j).getAsJsonObject();
                                String localFileName = localFileJsonObject.get(AppConstants.fileNameKey).getAsString();
                                if (entry.fileName.equals(localFileName)) {
                                    downloadedFiles.remove(localFileJsonObject);
                                    saveDownloadedFiles();
                                    break;
                                }
                            }
                            // The record is saved after every file, so files fetched before a
                            // later failure still appear in downloadedFiles.
                            downloadedFiles.add(docEntry);
                            saveDownloadedFiles();
                            FileLogger.debug("DocDownloadsFragment", "File " + entry.fileName + " downloaded");
                        } else {
                            exceptionOccurred = true;
                        }
                    } catch (IOException e) {
                        // One failure is enough to trigger the post-run toast and local reload,
                        // even if the other files succeeded.
                        exceptionOccurred = true;
                        e.printStackTrace();
                        FileLogger.error("DocDownloadsFragment", "Error downloading file " + entry.fileName);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    FileLogger.debug("DocDownloadsFragment", "Showing dialog 3 dismissed");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (exceptionOccurred) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                            // Rebuilds the rows from downloadedFiles, which by now includes every
                            // file saved in this batch.
                            loadLocalFiles();//This should populate the table with whatever files were downloaded
                        }
                    });
                }
            }

            @Override
            protected void onPreExecute() {
                // No message is set here. The first posted "please wait downloading" update fills
                // it in.
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                try {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    FileLogger.debug("DocDownloadsFragment", "Showing dialog 3");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the thread pool, alongside the monitor task, which loops until stopped and would
     * block tasks queued behind it on AsyncTask's default serial executor.
     */
    private void fetchMetadata() {
        new MetadataFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Posts the creation of a table's header row: a bold title spanning the table width, with an
     * up/down icon at its right edge that moves the table one place in documentsContainer. Because
     * it is posted, it runs after earlier posts and before the file rows posted afterwards. The
     * category argument is used only in the log message.
     */
    private void initTable(final TableLayout table, final String category, final String title) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug("DocDownloadsFragment", "Initializing table " + category + ", columnWidth = " + columnWidth + ", columnCount = " + columnCount);
                TableRow headerRow = new TableRow(getActivity());
                TextView headerCol = new TextView(getActivity());
                // With columnCount 2 and columnWidth 185, the header is 370 pixels wide.
                headerCol.setWidth(columnWidth * columnCount);
                headerCol.setHeight(90);
                headerCol.setGravity(Gravity.CENTER_VERTICAL);
                headerCol.setCompoundDrawablePadding(10);
                headerCol.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                headerCol.setTextColor(Color.parseColor("#6e8285"));
                headerCol.setTextSize(32);
                headerCol.setText(title);
                headerCol.setTypeface(typeface, Typeface.BOLD);
                headerCol.setPadding(12, 0, 10, 0);
                headerCol.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.drawable.ic_up_down), null);
                headerCol.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Tap zones are measured from the view's left edge on screen. With a
                            // width of 370 and a total right padding of 60, x of 340 or more is
                            // the up half of the icon, x from 310 to 339 is the down half, and a
                            // tap on the left padding or in the text does nothing. The up test
                            // comes first, so the down branch only catches the inner half.
                            int[] location = new int[2];
                            headerCol.getLocationOnScreen(location);
                            //This converts the coordinates relative to the view, because otherwise the x value would depend on the screen width
                            if (event.getRawX() <= location[0] + headerCol.getTotalPaddingLeft()) {
                                return true; //Tap on the left padding
                            } else if (event.getRawX() >= location[0] + headerCol.getWidth() - headerCol.getTotalPaddingRight() * 0.5) {
                                //Up button pressed
                                FileLogger.debug("DocDownloadsFragment", "Up pressed");
                                // Each table is placed with a RelativeLayout BELOW rule that names
                                // the table directly above it. tableBelowId is therefore the table
                                // above this one, and 0 means there is no rule and this table is
                                // at the top.
                                RelativeLayout.LayoutParams docTableLayoutParams = (RelativeLayout.LayoutParams) table.getLayoutParams();
                                int tableBelowId = docTableLayoutParams.getRules()[RelativeLayout.BELOW];
                                int thisTableR_Id = table.getId();
                                String thisTableXml_Id = getResources().getResourceEntryName(table.getId());
                                if (tableBelowId != 0) {
                                    String tableBelowXml_Id = getResources().getResourceEntryName(tableBelowId);
                                    FileLogger.debug("DocDownloadsFragment", "Clicked table R.id = " + thisTableR_Id + " , its xml Id = " + thisTableXml_Id + " and is below R.id = " + tableBelowId + " , xml id " + tableBelowXml_Id);
                                    // Moving up swaps this table (T) with the table above it (A).
                                    // A goes below T, T goes below whatever A was below, and the
                                    // table that was under T goes below A. The order ... A, T, C
                                    // becomes ... T, A, C.
                                    TableLayout tableBelow = rootView.findViewById(tableBelowId);
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tableBelow.getLayoutParams();
                                    int newToBelowId = layoutParams.getRules()[RelativeLayout.BELOW]; //The table that this one will be placed below, if any
                                    TableLayout newBelowView = null;
                                    RelativeLayout.LayoutParams newBelowViewLayoutParams = null;
                                    // Finds the table that names this one in its BELOW rule. Every
                                    // child of documentsContainer is cast to TableLayout, so the
                                    // container must hold only tables.
                                    for (int i = 0; i < documentsContainer.getChildCount(); i++) {
                                        TableLayout child = (TableLayout) documentsContainer.getChildAt(i);
                                        RelativeLayout.LayoutParams childLayoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                                        if (childLayoutParams.getRules()[RelativeLayout.BELOW] == thisTableR_Id) {
                                            newBelowView = child;
                                            newBelowViewLayoutParams = childLayoutParams;
                                            break;
                                        }
                                    }
                                    layoutParams.addRule(RelativeLayout.BELOW, thisTableR_Id);
                                    tableBelow.setLayoutParams(layoutParams);
                                    // When A was the top table, newToBelowId is 0 and T becomes
                                    // the new top.
                                    docTableLayoutParams.addRule(RelativeLayout.BELOW, newToBelowId);
                                    table.setLayoutParams(docTableLayoutParams);
                                    if (newBelowView != null && newBelowViewLayoutParams != null) {
                                        newBelowViewLayoutParams.addRule(RelativeLayout.BELOW, tableBelowId);
                                        newBelowView.setLayoutParams(newBelowViewLayoutParams);
                                    }
                                    FileLogger.debug("DocDownloadsFragment", "Setting " + tableBelowXml_Id + " below " + thisTableXml_Id + " (" + thisTableR_Id + ") and " + thisTableXml_Id + " below " + tableBelowXml_Id + " (" + newToBelowId + ")");
                                } else {
                                    FileLogger.debug("DocDownloadsFragment", "Clicked table R.id = " + thisTableR_Id + " , its xml Id = " + thisTableXml_Id + " is the top element");
                                }
                                return true;
                            } else if (event.getRawX() >= location[0] + headerCol.getWidth() - headerCol.getTotalPaddingRight()) {
                                //Down button pressed
                                FileLogger.debug("DocDownloadsFragment", "Down pressed");
                                // Moving down swaps this table (T) with the table under it (N).
                                // The order P, T, N, M becomes P, N, T, M, where P is the table T
                                // was below and M is the table that was under N.
                                int thisTableR_Id = table.getId();
                                String thisTableXml_Id = getResources().getResourceEntryName(table.getId());
                                //This is the upper table, which should move down
                                RelativeLayout.LayoutParams docTableLayoutParams = (RelativeLayout.LayoutParams) table.getLayoutParams();
                                int oldTopBelowTableId = docTableLayoutParams.getRules()[RelativeLayout.BELOW];
                                // The table under T is found by searching for the child whose
                                // BELOW rule names T.
                                TableLayout newTopView = null;
                                RelativeLayout.LayoutParams newTopViewLayoutParams = null;
                                //Now we get the table below this one, which should move up
                                for (int i = 0; i < documentsContainer.getChildCount(); i++) {
                                    TableLayout child = (TableLayout) documentsContainer.getChildAt(i);
                                    RelativeLayout.LayoutParams childLayoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                                    if (childLayoutParams.getRules()[RelativeLayout.BELOW] == thisTableR_Id) {
                                        newTopView = child;
                                        newTopViewLayoutParams = childLayoutParams;
                                        break;
                                    }
                                }
                                TableLayout newBottomView = null;
                                RelativeLayout.LayoutParams newBottomViewLayoutParams = null;
                                // Without a table under T, T is already last and nothing is
                                // rewired. Only the null cases are logged.
                                if (newTopView != null) {
                                    //newTopView references the table that was below this one. Here we get the one below it, which should be placed below this table
                                    for (int i = 0; i < documentsContainer.getChildCount(); i++) {
                                        TableLayout child = (TableLayout) documentsContainer.getChildAt(i);
                                        RelativeLayout.LayoutParams childLayoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                                        if (childLayoutParams.getRules()[RelativeLayout.BELOW] == newTopView.getId()) {
                                            newBottomView = child;
                                            newBottomViewLayoutParams = childLayoutParams;
                                            break;
                                        }
                                    }
                                } else {
                                    FileLogger.debug("DocDownloadsFragment", "Second table is null 1");
                                }
                                if (newTopView != null) {
                                    docTableLayoutParams.addRule(RelativeLayout.BELOW, newTopView.getId());
                                    table.setLayoutParams(docTableLayoutParams);
                                } else {
                                    FileLogger.debug("DocDownloadsFragment", "Second table is null 2");
                                }
                                //Move the lower table up
                                if (newTopView != null && newTopViewLayoutParams != null) {
                                    // N takes T's old anchor, which may be 0, making N the top
                                    // table.
                                    newTopViewLayoutParams.addRule(RelativeLayout.BELOW, oldTopBelowTableId);
                                    newTopView.setLayoutParams(newTopViewLayoutParams);
                                } else {
                                    FileLogger.debug("DocDownloadsFragment", "Second table is null 3");
                                }
                                //Put the following table below this one
                                if (newBottomView != null && newBottomViewLayoutParams != null) {
                                    // M, if any, now hangs below T, which closes the gap left by
                                    // N.
                                    newBottomViewLayoutParams.addRule(RelativeLayout.BELOW, thisTableR_Id);
                                    newBottomView.setLayoutParams(newBottomViewLayoutParams);
                                } else {
                                    FileLogger.debug("DocDownloadsFragment", "Third table is null");
                                }
                                return true;
                            }
                        }

                        // Every touch event is consumed, so the header never passes taps on to its
                        // parent.
                        return true;
                    }
                });
                headerRow.addView(headerCol);
                table.addView(headerRow);
                table.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Polls NetworkCommUtils.connected once a second on a pool thread until monitoringInternet
     * turns false. Each check is posted to the main thread, where it shows or hides the offline
     * banner. Only a change from offline to online triggers onBecameOnline, which also stops the
     * loop, so a runnable already posted may still run once after the flag is cleared.
     */
    private void startInternetMonitor() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... args) {
                while (monitoringInternet) {
                    try {
                        // An interrupt only cuts this one sleep short, and the loop goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (NetworkCommUtils.connected) {
                                offlineContainer.setVisibility(View.GONE);
                                // connectionState makes the callback fire once per change rather
                                // than every second while the device stays online.
                                if (!connectionState.equals("online")) {
                                    connectionState = "online";
                                    onBecameOnline();
                                }
                            } else {
                                offlineContainer.setVisibility(View.VISIBLE);
                                // Going offline only records the new state and shows the banner.
                                // Nothing is reloaded.
                                if (!connectionState.equals("offline")) {
                                    connectionState = "offline";
                                }
                            }
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FileLogger.debug("DocDownloadsFragment", "Internet monitoring ended");
            }

            @Override
            protected void onPreExecute() {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the bare file name, so the viewer activity has to resolve it against the same storage
     * folder.
     */
    private void openPdf(String fileName) {
        Intent showPdfIntent = new Intent(getActivity(), PdfRenderActivityForDownloadedDocs.class);
        showPdfIntent.putExtra("fileName", fileName);
        startActivity(showPdfIntent);
    }


    /**
     * Refills the tables from local entries. It runs on the main thread, posted from
     * loadLocalFiles, so rows are removed directly. Each entry is routed to the table for its
     * category. A table that has not yet been shown gets its header posted and its checkbox turned
     * on. The entry's row is posted after that, then the rounding of the last rows. An empty list
     * shows the no-files text instead.
     */
    private void populateTables(final ArrayList<DocEntry> localDocs) {
        //Remove all previous rows
        if (docTable.getChildCount() > 2) {
            //The first two rows are kept
            docTable.removeViews(2, docTable.getChildCount() - 2);
        }
        // Rows from index 2 onward are removed in every table. The shown flags stay true, so no
        // second header is added.
        if (guidelinesTable.getChildCount() > 2) {
            guidelinesTable.removeViews(2, guidelinesTable.getChildCount() - 2);
        }
        if (tipsTable.getChildCount() > 2) {
            tipsTable.removeViews(2, tipsTable.getChildCount() - 2);
        }
        if (othersTable.getChildCount() > 2) {
            othersTable.removeViews(2, othersTable.getChildCount() - 2);
        }
        if (guidelinesTable.getChildCount() > 2) {
            guidelinesTable.removeViews(2, guidelinesTable.getChildCount() - 2);
        }
        if (tipsTable.getChildCount() > 2) {
            tipsTable.removeViews(2, tipsTable.getChildCount() - 2);
        }
        if (localDocs.size() > 0) {
            for (int n = 0; n < localDocs.size(); n++) {
                DocEntry localEntry = localDocs.get(n);
                TableLayout tableToBeUpdated;
                // Anything that is not handbook, guidelines or tips, including an empty category,
                // goes to the others table.
                if (AppConstants.categoryHandbook.equals(localEntry.category)) {
                    tableToBeUpdated = docTable;
                    if (!handbookTableShown) {
                        //The local table is empty
                        initTable(docTable, localEntry.category, getString(R.string.handbook_table_name));
                        // The flag is set before setChecked, so the checkbox listener sees the
                        // table as shown and leaves it visible.
                        handbookTableShown = true;
                        handbookCheckbox.setChecked(true);
                        handbookCheckbox.setVisibility(View.VISIBLE);
                    }
                } else if (AppConstants.categoryGuidelines.equals(localEntry.category)) {
                    tableToBeUpdated = guidelinesTable;
                    if (!guidelinesTableShown) {
                        initTable(guidelinesTable, localEntry.category, getString(R.string.guidelines_table_name));
                        guidelinesTableShown = true;
                        guidelinesCheckbox.setChecked(true);
                        guidelinesCheckbox.setVisibility(View.VISIBLE);
                    }
                } else if (AppConstants.categoryTips.equals(localEntry.category)) {
                    tableToBeUpdated = tipsTable;
                    if (!tipsTableShown) {
                        initTable(tipsTable, localEntry.category, getString(R.string.tips_table_name));
                        tipsTableShown = true;
                        tipsCheckbox.setChecked(true);
                        tipsCheckbox.setVisibility(View.VISIBLE);
                    }
                } else {
                    tableToBeUpdated = othersTable;
                    if (!othersTableShown) {
                        initTable(othersTable, AppConstants.categoryOthers, getString(R.string.others_table_name));
                        othersTableShown = true;
                        othersCheckbox.setChecked(true);
                        othersCheckbox.setVisibility(View.VISIBLE);
                    }
                }
                // Posted after the initTable post for the same table, so the header row always
                // comes first.
                addFileRow(tableToBeUpdated, localEntry);
            }
            // Posted after every row, so it rounds the row that really is last in each table.
            markLastRowsRounded();
            //Display the checkboxes to allow the user to choose to view certain categories or all
            selectorsContainer.setVisibility(View.VISIBLE);
        } else {
            //There are no PDFs to display
            noFilesText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on the main thread with the FTP listing and the metadata text. It parses the metadata
     * into serverFiles and picks the device language, or English if the server has nothing in that
     * language. It deletes listed files in other languages or unsupported doc types and narrows
     * serverFiles to the rest. Each remaining listed name then becomes a sorted DocEntry with a
     * downloaded state and is posted into its category table. Without usable metadata it falls
     * back to loadLocalFiles.
     */
    final void processMetadata(final ArrayList<String> fileNames, final ArrayList<Long> fileSizes, String metadataText) {
        //Remove all previous rows
        if (docTable.getChildCount() > 2) {
            //The first two rows are kept
            docTable.removeViews(2, docTable.getChildCount() - 2);
        }
        if (othersTable.getChildCount() > 2) {
            othersTable.removeViews(2, othersTable.getChildCount() - 2);
        }
        if (guidelinesTable.getChildCount() > 2) {
            guidelinesTable.removeViews(2, guidelinesTable.getChildCount() - 2);
        }
        if (tipsTable.getChildCount() > 2) {
            tipsTable.removeViews(2, tipsTable.getChildCount() - 2);
        }
        // Empty text or a parse failure leaves serverFiles as it was, which is null on the first
        // pass.
        if (!"".equals(metadataText)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject metadataJsonObject = parser.parse(metadataText).getAsJsonObject();
                serverFiles = metadataJsonObject.getAsJsonArray(AppConstants.filesArrayKey);
            } catch (Exception ex) {
                Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
            }
        }
        // Null means no metadata has ever been parsed, so the tables are rebuilt from local files
        // instead.
        if (serverFiles != null) { //Metadata file has been retrieved correctly
            // This is the device-wide locale language, such as "de", not any app-level override.
            String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            FileLogger.debug("DocDownloadsFragment", "************************* currentLanguage " + currentLanguage);
            JsonArray currentLangServerFiles = new JsonArray();
            //Check if the app has content for the device's current language and change it to EN if it is not supported
            boolean langSupported = false;
            // Example: on a device set to "en", a server entry tagged "en_us" becomes "en" and
            // matches. On a device set to "fr" with no French entries, the loop finds nothing and
            // English is used below.
            for (int j = 0; j < serverFiles.size(); j++) {
                JsonObject docServerMetadata = serverFiles.get(j).getAsJsonObject();
                String fileLang = docServerMetadata.get(AppConstants.languageKey).getAsString();
                if ("en_us".equals(fileLang)) {
                    fileLang = "en";
                }
                if (fileLang.equals(currentLanguage)) {
                    langSupported = true;
                    break;
                }
            }
            if (!langSupported) {
                currentLanguage = "en";
            }
            // Prunes the FTP listing of files that will not be shown. A listed file with no
            // metadata entry is not touched here.
            for (int j = 0; j < serverFiles.size(); j++) {
                JsonObject docServerMetadata = serverFiles.get(j).getAsJsonObject();
                String fileName = docServerMetadata.get(AppConstants.fileNameKey).getAsString();
                String fileLang = docServerMetadata.get(AppConstants.languageKey).getAsString();
                String fileDocType = docServerMetadata.get(AppConstants.docTypeKey).getAsString();
                if ("en_us".equals(fileLang)) {
                    fileLang = "en";
                }
                // A file is excluded if its language differs or if its doc type is neither of the
                // two supported types.
                if (!fileLang.equals(currentLanguage) || (!fileDocType.equals(AppConstants.supportedDocTypeA) && !fileDocType.equals(AppConstants.supportedDocTypeB))) {
                    for (int k = 0; k < fileNames.size(); k++) {
                        if (fileNames.get(k).equals(fileName)) {
                            //File belongs to an unsupported language or document type. Ignore it if present.
                            fileNames.remove(k);
                            fileSizes.remove(k);
                            FileLogger.debug("DocDownloadsFragment", "************************* Ignoring " + fileName + " file");
                            //If it existed and was downloaded before, delete it
                            File fileToDelete = new File(storageDir + File.separator + fileName);
                            // A local copy of an excluded file is deleted only if its path
                            // resolves inside storageDir.
                            if (fileToDelete.exists() && isInStorageDir(fileToDelete)) {
                                FileLogger.debug("DocDownloadsFragment", "************************* Also deleting " + fileName + " file because it exists on the sd card");
                                fileToDelete.delete();
                            }
                            break;
                        }
                    }
                }
            }
            //Finally, remove all remaining files belonging to unsupported languages or document types from the fetched server file list
            for (JsonElement fileElement : serverFiles) {
                JsonObject fileObject = fileElement.getAsJsonObject();
                String fileLang = fileObject.get(AppConstants.languageKey).getAsString();
                String fileDocType = fileObject.get(AppConstants.docTypeKey).getAsString();
                if ("en_us".equals(fileLang)) {
                    fileLang = "en";
                }
                if (fileLang.equals(currentLanguage) && (fileDocType.equals(AppConstants.supportedDocTypeA) || fileDocType.equals(AppConstants.supportedDocTypeB))) {
                    currentLangServerFiles.add(fileElement);
                }
            }
            serverFiles = currentLangServerFiles;
            // Rows are driven by the FTP listing, not by the metadata. A listed name with no
            // metadata keeps the DocEntry defaults: an empty category (others table), sort order 0
            // and a null downloaded state.
            if (fileNames.size() > 0) {
                //Used for sorting before displaying
                ArrayList<DocEntry> allServerDocs = new ArrayList<>();
                for (int j = 0; j < fileNames.size(); j++) {
                    DocEntry serverDoc = new DocEntry();
                    serverDoc.fileName = fileNames.get(j);
                    serverDoc.fileSize = fileSizes.get(j);

                    if (serverFiles != null) {
                        for (int i = 0; i < serverFiles.size(); i++) {
                            JsonObject fileJsonObject = serverFiles.get(i).getAsJsonObject();
                            String serverFileName = fileJsonObject.get(AppConstants.fileNameKey).getAsString();

                            // File sizes come from the listing, and every other field comes from
                            // the matching metadata entry.
                            if (serverDoc.fileName.equals(serverFileName)) {
                                serverDoc.category = fileJsonObject.get(AppConstants.categoryKey).getAsString();
                                serverDoc.date = fileJsonObject.get(AppConstants.dateKey).getAsString();
                                serverDoc.language = fileJsonObject.get(AppConstants.languageKey).getAsString();
                                serverDoc.docType = fileJsonObject.get(AppConstants.docTypeKey).getAsString();
                                serverDoc.sortOrder = fileJsonObject.get(AppConstants.sortOrderKey).getAsString();
                                serverDoc.version = fileJsonObject.get(AppConstants.versionKey).getAsString();
                                serverDoc.title = fileJsonObject.get(AppConstants.titleKey).getAsString();
                                if ("en_us".equals(serverDoc.language)) {
                                    serverDoc.language = "en";
                                }
                                File fileToCheck = new File(storageDir + File.separator + serverDoc.fileName);
                                if (fileToCheck.exists()) {
                                    // With the file on disk, the local record decides the state.
                                    // If the record is older, downloaded is false and the old
                                    // version is kept, so a tap downloads again. If it is the same
                                    // or newer, downloaded is true. With no record, downloaded
                                    // stays null.
                                    for (int k = 0; k < downloadedFiles.size(); k++) {
                                        JsonObject fileJsonObject2 = downloadedFiles.get(k).getAsJsonObject();
                                        String fileName2 = fileJsonObject2.get(AppConstants.fileNameKey).getAsString();
                                        if (serverDoc.fileName.equals(fileName2)) {
                                            //The file exists in the version of the local files table. Compare versions to see if the local file must be updated.
                                            String downloadedVersion = fileJsonObject2.get(AppConstants.versionKey).getAsString();
                                            if (Integer.parseInt(downloadedVersion) < Integer.parseInt(serverDoc.version)) {
                                                FileLogger.debug("DocDownloadsFragment", "File " + serverDoc.fileName + " is outdated (downloaded v. is " + downloadedVersion + " available v. is " + serverDoc.version + ")");
                                                serverDoc.downloaded = false;
                                                serverDoc.downloadedVersion = downloadedVersion;
                                            } else {
                                                FileLogger.debug("DocDownloadsFragment", "File " + serverDoc.fileName + " has already been downloaded and is is up to date");
                                                serverDoc.downloaded = true;
                                                serverDoc.downloadedVersion = serverDoc.version;
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    //File has not been downloaded. Remove it from the downloadedFiles JsonArray
                                    JsonObject objectToRemove = null;
                                    // The file is not on disk, so any stale record is dropped and
                                    // a tap on this row will download the file.
                                    for (int k = 0; k < downloadedFiles.size(); k++) {
                                        JsonObject fileJsonObject2 = downloadedFiles.get(k).getAsJsonObject();
                                        String fileName2 = fileJsonObject2.get(AppConstants.fileNameKey).getAsString();
                                        if (serverDoc.fileName.equals(fileName2)) {
                                            objectToRemove = fileJsonObject2;
                                            downloadedFiles.remove(objectToRemove);
                                            saveDownloadedFiles();
                                            break;
                                        }
                                    }

                                    FileLogger.debug("DocDownloadsFragment", "File " + serverDoc.fileName + " has not been downloaded yet");
                                }
                            }
                        }
                    }
                    allServerDocs.add(serverDoc);
                }
                // Same order as the local path: highest numeric sortOrder first. Every sortOrder
                // must be a number or the sort throws.
                Collections.sort(allServerDocs);
                for (int i = 0; i < allServerDocs.size(); i++) {
                    DocEntry serverDoc = allServerDocs.get(i);
                    TableLayout tableToBeUpdated;
                    // Same category routing and first-time header setup as in populateTables.
                    if (AppConstants.categoryHandbook.equals(serverDoc.category)) {
                        tableToBeUpdated = docTable;
                        if (!handbookTableShown) {
                            //The doc table is empty, so the doc is displayed in the main table
                            initTable(docTable, serverDoc.category, getString(R.string.handbook_table_name));
                            handbookTableShown = true;
                            handbookCheckbox.setChecked(true);
                            handbookCheckbox.setVisibility(View.VISIBLE);
                        }
                    } else if (AppConstants.categoryGuidelines.equals(serverDoc.category)) {
                        tableToBeUpdated = guidelinesTable;
                        if (!guidelinesTableShown) {
                            initTable(guidelinesTable, serverDoc.category, getString(R.string.guidelines_table_name));
                            guidelinesTableShown = true;
                            guidelinesCheckbox.setChecked(true);
                            guidelinesCheckbox.setVisibility(View.VISIBLE);
                        }
                    } else if (AppConstants.categoryTips.equals(serverDoc.category)) {
                        tableToBeUpdated = tipsTable;
                        if (!tipsTableShown) {
                            initTable(tipsTable, serverDoc.category, getString(R.string.tips_table_name));
                            tipsTableShown = true;
                            tipsCheckbox.setChecked(true);
                            tipsCheckbox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tableToBeUpdated = othersTable;
                        if (!othersTableShown) {
                            initTable(othersTable, AppConstants.categoryOthers, getString(R.string.others_table_name));
                            othersTableShown = true;
                            othersCheckbox.setChecked(true);
                            othersCheckbox.setVisibility(View.VISIBLE);
                        }
                    }
                    addFileRow(tableToBeUpdated, serverDoc);
                }

                // Posted after all row posts, so it rounds the real last row of each shown table.
                markLastRowsRounded();
                //Display the checkboxes to allow the user to choose to view certain categories or all
                selectorsContainer.setVisibility(View.VISIBLE);
            } else {
                //There are no PDFs to display
                noFilesText.setVisibility(View.VISIBLE);
            }
        } else {
            //The metadata file could not be retrieved. Attempt to read and use the local files.
            loadLocalFiles();
        }

    }


    //Called when the connection is restored
    private void onBecameOnline() {
        // Stops the monitor loop first, so the switch back is requested only once.
        monitoringInternet = false;
        // The host is cast to DocDownloadsActivity. A different host, or a null activity once the
        // fragment has been detached, throws, and the error is only printed.
        try {
            ((DocDownloadsActivity) getActivity()).showDocDownloadsFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Gives the last row of each shown table the rounded-corner background. It must be posted
     * after the rows it styles. If a table has only its header, the header's own cell is restyled.
     */
    private void markLastRowsRounded() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handbookTableShown) {
                    TableRow lastDocsTableRow = (TableRow) docTable.getChildAt(docTable.getChildCount() - 1);
                    View cell = lastDocsTableRow.getChildAt(0);
                    cell.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
                if (guidelinesTableShown) {
                    TableRow lastDocsTableRow = (TableRow) guidelinesTable.getChildAt(guidelinesTable.getChildCount() - 1);
                    View cell = lastDocsTableRow.getChildAt(0);
                    cell.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
                if (tipsTableShown) {
                    TableRow lastDocsTableRow = (TableRow) tipsTable.getChildAt(tipsTable.getChildCount() - 1);
                    View cell = lastDocsTableRow.getChildAt(0);
                    cell.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
                if (othersTableShown) {
                    TableRow lastDocsTableRow = (TableRow) othersTable.getChildAt(othersTable.getChildCount() - 1);
                    View cell = lastDocsTableRow.getChildAt(0);
                    cell.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            }
        });
    }


    /**
     * One document as shown in a row, filled either from the server listing plus metadata or from
     * a local record. The natural order is by descending numeric sortOrder.
     */
    class DocEntry implements Comparable {
        public DocEntry() {
        }

        /**
         * Empty by default, which routes an entry without metadata to the others table.
         */
        String category = ""; //Document category
        String date = "";
        String language = "";
        String docType = "";
        String fileName;
        String sortOrder = "0"; //A file listed without metadata sorts as 0
        String version = "";
        /**
         * Set only in processMetadata, to the version of the copy on disk.
         */
        String downloadedVersion = "";
        String title = "";
        /**
         * Taken from the FTP listing in processMetadata or from the file on disk in
         * loadLocalFiles.
         */
        long fileSize;
        /**
         * Three states. null means no matching local record, false means the local copy is
         * outdated or not yet fetched, and true means the copy is current.
         */
        Boolean downloaded;

        @Override
        public int compareTo(Object o) {
            DocEntry other = (DocEntry) o;
            // Example: comparing sortOrder "5" against "2" gives 2 - 5 = -3, so the "5" entry
            // sorts first. A value that is not a number throws NumberFormatException.
            return Integer.parseInt(other.sortOrder) - Integer.parseInt(sortOrder);
        }

    }

    /**
     * Shares a local PDF through a content URI from the app's FileProvider authority and a
     * chooser. When AppConstants.shouldGrantUriPermissions() is true, every activity that can take
     * the send intent is also granted read and write access to the URI. If no activity can start,
     * a failure toast is shown.
     */
    final void shareFile(File fileToShare) {
        //Share intent
        Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.calrerio.braneno.provider", fileToShare);
        Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
        shareFileIntent.setType("application/pdf");
        shareFileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The read flag on the intent grants access to whichever app the user picks from the
        // chooser.
        shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent sharingIntent = Intent.createChooser(shareFileIntent, getString(R.string.share_pdf));
        if (AppConstants.shouldGrantUriPermissions()) {
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(shareFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            DocDownloadsFragment.this.startActivity(sharingIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
        }
    }


    //To stop the internet monitor task when we leave this fragment
    @Override
    public void onStop() {
        // Clears the loop flag, so the monitor stops within about one second after the fragment is
        // stopped.
        super.onStop();
        monitoringInternet = false;
    }

    /**
     * Returns true only if the file's canonical path starts with storageDir's canonical path plus
     * a separator. Canonical paths resolve ".." and symbolic links, so "docs/../a.pdf" fails. Any
     * IOException while resolving counts as outside.
     */
    private boolean isInStorageDir(File file) {
        try {
            String basePath = storageDir.getCanonicalPath();
            // The trailing separator keeps a sibling folder such as ".../docs2" from matching a
            // base of ".../docs".
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveDownloadedFiles() {
        // Wraps the array as {"files": [...]}. This literal key must equal
        // AppConstants.filesArrayKey, which onCreateView reads the array back with.
        String updatedFiles = "{\"files\":" + gson.toJson(downloadedFiles) + "}";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(downloadedFilesKey, updatedFiles);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the debug read below already sees the new value.
        editor.apply();
        FileLogger.debug("DocDownloadsFragment", "Updated downloaded files in shared pref: " + prefs.getString(downloadedFilesKey, "{\"files\":[]}"));
    }

    /**
     * Decides what a tap on a row does, based on the entry's downloaded state and the connection.
     * A null or false state downloads when online, even over an outdated local copy, and opens
     * whatever copy exists when offline. A true state opens the local file, or drops its record
     * and downloads again if the file has disappeared and the device is online.
     */
    final void openOrDownload(DocEntry entry, boolean openWhenFinished) {
        if (entry.downloaded == null || !entry.downloaded) {
            if (NetworkCommUtils.connected) {
                downloadFile(entry, openWhenFinished, false);
            } else {
                // Offline, an outdated copy is opened as it is, because there is no way to refresh
                // it.
                File fileFound = new File(storageDir + File.separator + entry.fileName);
                if (fileFound.exists()) {
                    FileLogger.debug("DocDownloadsFragment", "The file has already been downloaded. Opening the existing version...");
                    openPdf(entry.fileName);
                } else {
                    FileLogger.debug("DocDownloadsFragment", "The file should exist but has not been found.");
                    Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                }
            }
        } else if (entry.downloaded) {
            //Open the file from the storage card
            File fileFound = new File(storageDir + File.separator + entry.fileName);
            if (fileFound.exists()) {
                FileLogger.debug("DocDownloadsFragment", "The file has already been downloaded. Opening the existing version...");
                openPdf(entry.fileName);
            } else {
                FileLogger.debug("DocDownloadsFragment", "The file should exist but has not been found. Downloading it...");
                if (NetworkCommUtils.connected) {
                    Toast.makeText(getActivity(), R.string.file_not_found_downloading_it, Toast.LENGTH_LONG).show();
                    // The stale record is removed before the download, so downloadedFiles cannot
                    // keep pointing at a file that is no longer there.
                    for (int i = 0; i < downloadedFiles.size(); i++) {
                        JsonObject localFileJsonObject = downloadedFiles.get(i).getAsJsonObject();
                        String localFileName = localFileJsonObject.get(AppConstants.fileNameKey).getAsString();
                        if (entry.fileName.equals(localFileName)) {
                            downloadedFiles.remove(localFileJsonObject);
                            saveDownloadedFiles();
                            break;
                        }
                    }
                    downloadFile(entry, openWhenFinished, false);
                } else {
                    Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //Shows the storage permission error dialog and closes the activity
    public void showStorageError() {
        // Posts a dialog that cannot be dismissed except through its button. Pressing the button
        // closes the dialog and finishes the host activity.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.storage_use_not_allowed)).setCancelable(false).setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Sets up state in the order later steps need it: preferences and the downloadedFiles record,
     * the storage folder, views and checkbox listeners, then columnWidth before any table is
     * built. It then starts either the metadata fetch or the local load, depending on the
     * connection, and starts the monitor last, after connectionState has been set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //FTP download task needs to be executed, then button and doc rows should be added
        //The sd card directory needs to be checked or created and the files to be downloaded
        //should be determined.
        rootView = inflater.inflate(R.layout.fragment_doc_downloads, container, false);
        uiHandler = new Handler(Looper.getMainLooper());
        // The record of downloaded files lives in this private preference file.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        gson = new Gson();
        // Created here if missing. The download tasks create it again if it has gone by then.
        storageDir = new File(AppConstants.STORAGE_ROOT + File.separator + AppConstants.docsFolderName);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // The default is an empty files array, so a first launch parses to an empty record instead
        // of null.
        String localFiles = prefs.getString(downloadedFilesKey, "{\"files\":[]}");
        JsonParser parser = new JsonParser();
        downloadedFiles = parser.parse(localFiles).getAsJsonObject().getAsJsonArray(AppConstants.filesArrayKey);
        documentsContainer = rootView.findViewById(R.id.documentsContainerRL);
        docTable = rootView.findViewById(R.id.docTL);
        guidelinesTable = rootView.findViewById(R.id.guidelinesTL);
        tipsTable = rootView.findViewById(R.id.tipsTL);
        othersTable = rootView.findViewById(R.id.othersTL);
        offlineContainer = rootView.findViewById(R.id.offlineTVContainer);
        selectorsContainer = rootView.findViewById(R.id.selectorsContainer);
        handbookCheckbox = rootView.findViewById(R.id.handbookCheckbox);
        guidelinesCheckbox = rootView.findViewById(R.id.guidelinesCheckbox);
        tipsCheckbox = rootView.findViewById(R.id.tipsCheckbox);
        othersCheckbox = rootView.findViewById(R.id.othersCheckbox);
        noFilesText = rootView.findViewById(R.id.noFilesAvailableTextView);
        firstLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        secondLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        thirdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fourthLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each checkbox shows or hides its table, but only after that table's header has been
        // built.
        handbookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (handbookTableShown) {
                    if (isChecked) {
                        docTable.setVisibility(View.VISIBLE);
                    } else {
                        docTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        guidelinesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (guidelinesTableShown) {
                    if (isChecked) {
                        guidelinesTable.setVisibility(View.VISIBLE);
                    } else {
                        guidelinesTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        tipsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (tipsTableShown) {
                    if (isChecked) {
                        tipsTable.setVisibility(View.VISIBLE);
                    } else {
                        tipsTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        othersCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (othersTableShown) {
                    if (isChecked) {
                        othersTable.setVisibility(View.VISIBLE);
                    } else {
                        othersTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: on a screen 1080 pixels wide, 1080 × 0.38 = 410.4, minus 40 is 370.4, and
        // divided by 2 columns this gives 185 after truncation.
        columnWidth = (int) ((displayMetrics.widthPixels * 0.38 - 40) / columnCount);
        if (NetworkCommUtils.connected) {
            FileLogger.error("DocDownloadsFragment", "The device is connected to the internet");
            // connectionState is set in both branches before startInternetMonitor runs, because
            // the monitor's runnable calls equals on it.
            connectionState = "online";
            offlineContainer.setVisibility(View.GONE);
            fetchMetadata();
        } else {
            FileLogger.error("DocDownloadsFragment", "The device is not connected to the internet");
            connectionState = "offline";
            offlineContainer.setVisibility(View.VISIBLE);
            loadLocalFiles();
        }
        monitoringInternet = true; //Used to control monitoring of internet connection. onStop() sets it to false, no need to set it in onStart()
        startInternetMonitor();
        return rootView;
    }


}
