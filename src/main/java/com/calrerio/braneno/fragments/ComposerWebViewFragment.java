/*
 * Hosts a local HTML composer page in a WebView and sends it the experiment data from the fragment
 * arguments once loading finishes. The page's actions come back through a bridge object named
 * "Android" to the registered WebViewListeners. A background task keeps a progress dialog up by
 * polling `pageLoaded`. That flag is set either by onPageFinished or by the page calling
 * loadingEnded. The page can call savePressed or closePressed only after addListener has been
 * called.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;

import java.io.IOException;
import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class ComposerWebViewFragment extends Fragment {

    WebView webView;
    /**
     * Only addListener creates this list.
     */
    private ArrayList<WebViewListener> listeners;
    private int experimentCategoryId;
    /**
     * Shared between the UI thread, the bridge thread and the wait task. It is set true when
     * loading finishes and reset to false by the task when the wait ends.
     */
    private boolean pageLoaded = false;
    String jsonFileName = "";

    public interface WebViewListener {
        void onClose();
        void onSave(String status, String methodId, boolean validation, String  code, String jsonGraph);
    }

    /**
     * A listener can register to listen to interface callbacks.
     */
    public void addListener(WebViewListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<ComposerWebViewFragment.WebViewListener>();
        }
        listeners.add(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_composer, container, false);

        Bundle bundle = this.getArguments();
        experimentCategoryId = bundle.getInt("selectedExperimentCategoryId");

        // Category ids 2 through 5 all pick the same block file. Any other id keeps the initial
        // value.
        switch (experimentCategoryId) {
            case 2:
            case 3:
                jsonFileName = "photometerBlocksInfo.json";
                break;
            case 4:
                jsonFileName = "photometerBlocksInfo.json";
                break;
            case 5:
                jsonFileName = "photometerBlocksInfo.json";
                break;
        }

        String experimentName = bundle.getString("experimentName");
        String jsonFormulaBlocks = bundle.getString("jsonGraph");
        String currentAnalysisTypes = bundle.getString("currentAnalysisTypes");
        String experimentMethodId = bundle.getString("experimentMethodId");
        FileLogger.debug("ComposerWebViewFragment", "experimentMethodId (as found in the qr code) = " + experimentMethodId);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Started before the WebView is set up, so the dialog is already showing while the page
        // loads.
        new WaitForPageLoadTask().execute();

        webView = (WebView) rootView.findViewById(R.id.composerWebView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge and for the javascript: calls. The file access
        // settings let index.html load its other assets.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webView.setWebViewClient(new InternalWebViewClient());
        // Makes the JsBridge methods marked @JavascriptInterface callable from the page through
        // the object "Android".
        webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");

        // A WebView holds only one client, so this anonymous client is the one in effect.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pass the experiment data to the web app once the page has loaded.
                pageLoaded = true;
                String jsonProxyCategories = AppConstants.formatJsonGraph(jsonFormulaBlocks);
                String notesList = "";
                try {
                    // Joins the asset file names with commas, for example a.png,b.png. If the
                    // IOException is thrown, the list stays as built so far.
                    String[] files = getActivity().getAssets().list("htdocs/images/notes");
                    for(int i = 0; i < files.length; i++) {
                        notesList += files[i];
                        if (i < files.length - 1) {
                            notesList += ",";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Builds a call with seven single-quoted arguments, the first always the text
                // true. escapeJs keeps a quote or newline from ending a literal, so a name like
                // Bob's test is passed as 'Bob\'s test'. A null value becomes the text null,
                // because Java string concatenation writes null that way.
                final String script = "javascript:startJSONParsingFromAndroid(" +
                        "'" + "true" + "'" + ", " +
                        "'" + jsonFileName + "'" + ", " +
                        "'" + escapeJs(experimentName) + "'" + ", " +
                        "'" + escapeJs(jsonProxyCategories) + "'" + ", " +
                        "'" + notesList + "'" + ", " +
                        "'" + escapeJs(currentAnalysisTypes) + "'" + ", " +
                        "'" + escapeJs(experimentMethodId) + "'" +
                ")";
                // Loading a javascript: URL runs the script inside the page that is already
                // loaded.
                webView.loadUrl(script);
            }
        });
        webView.loadUrl("file:///android_asset/htdocs/index.html");

        return rootView;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    // Method intended to be called from outside the webView.
    // Its equivalent is the back button of the webapp.
    public void onBackPressed2() {
        // Runs the page's own onBackPressed function.
        webView.loadUrl("javascript:onBackPressed()");
    }

    // Shows a progress dialog until the page has finished loading.
    private class WaitForPageLoadTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // Checks every 500 ms on a background thread and keeps waiting until some path sets
            // `pageLoaded`.
            while (!pageLoaded) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Reset so that a later wait blocks until the next load signal.
            pageLoaded = false;
            try {
                // Any exception thrown while dismissing, for example after the window has gone, is
                // logged instead of being thrown.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                FileLogger.error("ComposerWebViewFragment", "An error occurred in dismissing the dialog.");
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user, so only onPostExecute closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    private class InternalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Opens every navigated URL inside this WebView, and returning true marks the load as
            // handled.
            view.loadUrl(url);
            return true;
        }
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {this.context = context;}

        @JavascriptInterface
        public void displayToast(final String text) {
            // Bridge methods run on a WebView background thread, so the toast is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void loadingEnded() {
            // Lets the page end the progress-dialog wait itself.
            pageLoaded = true;
        }

        @JavascriptInterface
        public void savePressed(final String status, final String methodId, final boolean validation, final String code, final String proxyCategoriesInJSON) {
            // addListener must have been called at least once before the page calls this, because
            // the listener list is created only there. The listeners show toasts and dialogs, so
            // they run on the UI thread, not on the bridge thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (WebViewListener listener : listeners) {
                        listener.onSave(status, methodId, validation, code, proxyCategoriesInJSON);
                    }
                }
            });
        }

        @JavascriptInterface
        public void closePressed() {
            // Unlike savePressed, this calls onClose directly on the bridge thread. It has the
            // same need for addListener to have been called first.
            for (WebViewListener listener : listeners) {
                listener.onClose();
            }
        }
    }
}
