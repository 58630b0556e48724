/*
 * Handles a finger lifted on a file row. While online, a tap on the outer half of the right
 * padding, where the share icon sits, shares the local copy, or downloads the file first with
 * sharing requested if there is no local copy. A tap on the left padding does nothing, and any
 * other tap opens or downloads the file through openOrDownload. While offline, every tap,
 * including one on the icon, goes to openOrDownload.
 */
package com.calrerio.braneno.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.analysis.NetworkCommUtils;

import com.calrerio.braneno.R;

import java.io.File;

class FileRowTouchListener implements View.OnTouchListener {
    final FileRowBuilder builder;
    final TextView textView;

    FileRowTouchListener(FileRowBuilder builder, TextView textView) {
        this.builder = builder;
        this.textView = textView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            // The x position on screen minus the view's left edge gives the tap position inside
            // the row. With a width of 705 and a total right padding of 60, x of 675 or more
            // counts as the share icon.
            textView.getLocationOnScreen(location);
            //This converts the coordinates relative to the view, because otherwise the x value would depend on the screen width
            if (NetworkCommUtils.connected) {
                if (event.getRawX() <= location[0] + textView.getTotalPaddingLeft()) {
                    return true; //Tap on the left padding
                } else if (event.getRawX() >= location[0] + textView.getWidth() - textView.getTotalPaddingRight() * 0.5) {
                    //Share icon pressed
                    File fileToShare = new File(builder.fragment.storageDir + File.separator + builder.entry.fileName);
                    if (fileToShare.exists()) {
                        if (NetworkCommUtils.connected) {
                            builder.fragment.shareFile(fileToShare);
                        } else {
                            Toast.makeText(builder.fragment.getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (NetworkCommUtils.connected) {
                            // false and true ask downloadFile not to open the file but to share it
                            // once it has been saved.
                            builder.fragment.downloadFile(builder.entry, false, true);
                        } else {
                            Toast.makeText(builder.fragment.getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                } else {
                    //Open the PDF
                    builder.fragment.openOrDownload(builder.entry, true);
                }
            } else {
                //App is offline
                builder.fragment.openOrDownload(builder.entry, true);
            }
        }
        // Every touch event is consumed, including down and move events that trigger nothing.
        return true;
    }
}
