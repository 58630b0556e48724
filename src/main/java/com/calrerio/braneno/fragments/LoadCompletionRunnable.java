/*
 * Sets up the buttons once loading ends, then dismisses the progress dialog. The AppConstants
 * flags choose the mode. With colorOnly, the compose-session buttons are shown and the exported
 * section and composer button are hidden. Otherwise, the exported section is shown and the
 * composer button follows defaultOrder.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.view.View;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;

class LoadCompletionRunnable implements Runnable {
    final HistoryFilterFragment fragment;
    final ProgressDialog dialog;

    LoadCompletionRunnable(final HistoryFilterFragment fragment, final ProgressDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (AppConstants.defaultOrder) {
            fragment.colorSessionComposerButton.setVisibility(View.VISIBLE);
        } else {
            fragment.colorSessionComposerButton.setVisibility(View.GONE);
        }
        // In colorOnly mode the composer button is hidden even if defaultOrder showed it just
        // above.
        if (AppConstants.colorOnly) {
            fragment.composeSessionButtonsLayout.setVisibility(View.VISIBLE);
            fragment.exportedSectionButton.setVisibility(View.GONE);
            fragment.colorSessionComposerButton.setVisibility(View.GONE);
            // The info dialog appears when the preference was never saved or is saved as true;
            // only a saved false suppresses it.
            if (!fragment.preferences
                    .contains(fragment.getString(R.string.show_compose_session_checkbox_shared_pref)))
                fragment.showComposeSessionInfoDialog();
            else {
                //don't show the info dialog if set from the user
                final boolean showInfoMessage = fragment.preferences
                        .getBoolean(fragment.getString(R.string.show_compose_session_checkbox_shared_pref), true);
                if (showInfoMessage) {
                    fragment.showComposeSessionInfoDialog();
                }
            }
        } else {
            if (AppConstants.defaultOrder) {
                fragment.colorSessionComposerButton.setVisibility(View.VISIBLE);
            } else {
                fragment.colorSessionComposerButton.setVisibility(View.GONE);
            }
            fragment.exportedSectionButton.setVisibility(View.VISIBLE);
            fragment.composeSessionButtonsLayout.setVisibility(View.GONE);
        }
        // The progress dialog closes last, after every visibility change.
        dialog.dismiss();
    }
}
