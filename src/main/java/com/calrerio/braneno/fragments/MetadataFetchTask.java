package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import com.calrerio.braneno.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Scanner;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

/**
 * Connects to the FTP server on a pool thread, lists the remote folder into two parallel lists of
 * names and sizes, and removes the ignored file and the metadata file from both. It then reads the
 * metadata file into one string. The hadError and metadataMissing flags are set for failures, and
 * in onPostExecute they decide whether MetadataReadyRunnable, the local fallback or
 * MetadataErrorRunnable runs. The fields are read afterwards by those runnables through their task
 * reference.
 */
class MetadataFetchTask extends AsyncTask<Void, Void, Void> {
    final DocDownloadsFragment fragment;
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<Long> fileSizes = new ArrayList<>();
    /**
     * Stays empty unless the metadata file was read, and processMetadata treats an empty string as
     * "no new metadata".
     */
    String metadataText = "";
    /**
     * Set for a failed login, a refused directory change or any IOException, including a metadata
     * stream that cannot be opened.
     */
    boolean hadError = false;
    /**
     * Set when the listing succeeded but contained no metadata file.
     */
    boolean metadataMissing = false;

    MetadataFetchTask(DocDownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... args) {
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.setConnectTimeout(NetworkCommUtils.connectTimeout);
            ftpClient.setDataTimeout(NetworkCommUtils.setupTimeout);
            ftpClient.connect(InetAddress.getByName(AppConstants.ftpHost), AppConstants.ftpPort);
            boolean loginResult = ftpClient.login(AppConstants.ftpUser, AppConstants.ftpPassword);
            // The reply checked below is the reply to this directory change. The listing goes
            // ahead only if the login succeeded and the directory was entered.
            ftpClient.changeWorkingDirectory(AppConstants.ftpRemoteDir + File.separator);
            if (loginResult && FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                // Names and sizes are added in step, so the same index refers to the same file in
                // both lists.
                for (FTPFile serverFile : ftpClient.listFiles()) {
                    fileNames.add(serverFile.getName());
                    fileSizes.add(serverFile.getSize());
                }
                //Do not include the ignored file
                int posIgnoredFile = fileNames.indexOf(AppConstants.ignoredFileName);
                if (posIgnoredFile > -1) {
                    // An int index selects remove(int) on both lists, which keeps them aligned. On
                    // the Long list an Integer argument would otherwise call remove(Object) and
                    // find nothing.
                    fileNames.remove(posIgnoredFile);
                    fileSizes.remove(posIgnoredFile);
                }
                //Read the metadata file
                int pos = fileNames.indexOf(AppConstants.metadataFileName);
                if (pos > -1) {
                    // The metadata file is removed from the listing, so it never becomes a row.
                    fileNames.remove(pos);
                    fileSizes.remove(pos);
                    InputStream metadataInputStream = ftpClient.retrieveFileStream(AppConstants.metadataFileName);
                    if (metadataInputStream == null) {
                        throw new IOException("Metadata file could not be retrieved");
                    }
                    // Lines are joined with no separator. This does not change JSON parsing,
                    // because the newlines in JSON are only whitespace between tokens.
                    Scanner myScanner = new Scanner(metadataInputStream);
                    try {
                        metadataText = "";
                        while (myScanner.hasNextLine()) {
                            metadataText += myScanner.nextLine();
                        }
                    } finally {
                        myScanner.close();
                        metadataInputStream.close();
                    }
                    // Finishes the transfer opened by retrieveFileStream. It has to run after the
                    // stream is closed and before any further command, such as the logout below.
                    ftpClient.completePendingCommand();
                } else {
                    //Metadata file does not exist on the FTP
                    FileLogger.error("DocDownloadsFragment", "Metadata file does not exist on the FTP server");
                    metadataMissing = true;
                }
            } else {
                hadError = true;
            }
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            hadError = true;
            e.printStackTrace();
        } finally {
            // Disconnects in every case, including after an exception part way through, and
            // ignores errors while closing.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            FileLogger.debug("DocDownloadsFragment", "Showing dialog 2 dismissed");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        FileLogger.debug("DocDownloadsFragment", "exceptionOccurred = " + hadError);
        // Example: if the listing had no metadata file and logout then threw, both flags are true
        // and the metadataMissing branch wins, showing a toast and loading local files.
        if (!hadError && !metadataMissing) {
            fragment.uiHandler.post(new MetadataReadyRunnable(this));
        } else {
            //An error has occurred
            if (metadataMissing) {
                Toast.makeText(fragment.getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                fragment.loadLocalFiles();
            } else {
                fragment.uiHandler.post(new MetadataErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Sets the shared progressDialog field of the fragment, so the dismissal in onPostExecute
        // closes this dialog unless another task has replaced it in the meantime.
        fragment.progressDialog = new ProgressDialog(fragment.getActivity(), R.style.Theme_CustomProgressDialog);
        fragment.progressDialog.setMessage(fragment.getString(R.string.please_wait));
        fragment.progressDialog.setIndeterminate(true);
        fragment.progressDialog.setCancelable(false);
        try {
            if (!fragment.progressDialog.isShowing()) {
                fragment.progressDialog.show();
            }
            FileLogger.debug("DocDownloadsFragment", "Showing dialog 2");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
