/*
 * Chart marker shown over a highlighted point, whose text gives the point's x rounded to a whole
 * number and its y formatted with AppConstants.VALUE_FORMAT.
 */
package app.analysis;

import android.content.Context;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;

public class ChartMarkerView extends MarkerView {
    private TextView contentText;
    private ArrayList<String> labels;

    public ChartMarkerView(Context context, int idLayout, ArrayList<String> labels) {
        super(context, idLayout);

        this.labels = labels;

        contentText = (TextView) findViewById(R.id.tvMarkerContent);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // Math.round on the float x returns an int, so an x of 3.5 shows as 4 and -2.5 as -2.
        String label = "(" + Math.round(entry.getX()) + " ; " + String.format(AppConstants.VALUE_FORMAT, entry.getY()) + ")";

        contentText.setText(label);

        super.refreshContent(entry, highlight);
    }
}
