/*
 * Shows a short toast saying that only one date bound is set. OkFilterClickListener posts it to
 * the fragment's main handler, so it runs on that handler's thread.
 */
package com.calrerio.braneno.fragments;

import android.widget.Toast;

import com.calrerio.braneno.R;

class DateFilterToastRunnable implements Runnable {
    final OkFilterClickListener clickListener;

    DateFilterToastRunnable(final OkFilterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        Toast.makeText(clickListener.touchListener.fragment.getActivity(), R.string.date_filter_only_one_set,
                Toast.LENGTH_SHORT).show();
    }
}
