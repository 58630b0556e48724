/*
 * Shows video tutorials by loading the HTML string AppConstants.videoTutorialsHtml into a WebView
 * with JavaScript enabled; the HTML is loaded each time the view is created.
 */
package com.calrerio.braneno.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;

public class VideoTutorialsFragment extends Fragment {
    public VideoTutorialsFragment() {
    }
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_tutorials, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.videoTutorialsWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a null encoding, loadData treats the string as plain rather than base64-encoded
        // markup.
        webView.loadData(AppConstants.videoTutorialsHtml, "text/html", null);
        return rootView;

    }

}
