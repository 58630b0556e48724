/*
 * Shows a short toast saying that only one date filter is set. ApplyFiltersClickListener posts it
 * to the fragment's mainHandler.
 */
package com.calrerio.braneno.fragments;

import android.widget.Toast;

import com.calrerio.braneno.R;

class DateOnlyOneToastRunnable implements Runnable {

    final ApplyFiltersClickListener applyListener;

    DateOnlyOneToastRunnable(ApplyFiltersClickListener applyListener) {
        this.applyListener = applyListener;
    }

    @Override
    public void run() {
        Toast.makeText(applyListener.filterListener.fragment.getActivity(), R.string.date_filter_only_one_set, Toast.LENGTH_SHORT).show();
    }
}
