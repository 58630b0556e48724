/*
 * Builds one file row on the main thread when posted by DocDownloadsFragment.addFileRow: a
 * single-line cell with the file name, a share icon at its right edge and a tooltip with the full
 * name. Touches on the cell go to a FileRowTouchListener that keeps this builder, and through it
 * the fragment and entry.
 */
package com.calrerio.braneno.fragments;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.calrerio.braneno.R;

class FileRowBuilder implements Runnable {
    final DocDownloadsFragment fragment;
    final DocDownloadsFragment.DocEntry entry;
    final TableLayout table;

    FileRowBuilder(DocDownloadsFragment fragment, DocDownloadsFragment.DocEntry entry, TableLayout table) {
        this.fragment = fragment;
        this.entry = entry;
        this.table = table;
    }

    @Override
    public void run() {
        TableRow newRow = new TableRow(fragment.getActivity());
        newRow.setClickable(true);
        TextView newCol = new TextView(fragment.getActivity());
        // Example: with columnWidth 185 the cell is 185 × 3 + 150 = 705 pixels wide.
        newCol.setWidth((fragment.columnWidth * 3) + 150);
        newCol.setHeight(90);
        newCol.setGravity(Gravity.CENTER_VERTICAL);
        newCol.setCompoundDrawablePadding(10);
        newCol.setTextColor(Color.parseColor("#6e8285"));
        newCol.setTextSize(20);
        newCol.setText(entry.fileName);
        newCol.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        newCol.setMaxLines(1);
        // Long names are shortened in the middle, so both the start of the name and its extension
        // stay visible. The tooltip shows the full name.
        newCol.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        TooltipCompat.setTooltipText(newCol, entry.fileName);
        newCol.setPadding(10, 0, 10, 0);
        newCol.setTypeface(fragment.typeface);
        fragment.rowViews.add(newCol);
        //Attach the share icon
        newCol.setCompoundDrawablesWithIntrinsicBounds(null, null, fragment.getContext().getResources().getDrawable(R.drawable.ic_share), null);

        newCol.setOnTouchListener(new FileRowTouchListener(this, newCol));
        newRow.addView(newCol);                                    // Adding textView to tableRow.
        // The row is appended at the end, so rows appear in the order they were posted.
        table.addView(newRow);                                      // Adding tableRow to tableLayout
    }
}
