/*
 * Lists samples by name in a RecyclerView; each row shows the latest corrected A1 and A2 readings
 * and the mean ΔA of the matching calibration sample, plus rename and delete icons. The name list
 * sets the row count, while the sample list is matched to it by index and may be shorter, leaving
 * later rows without values. Each holder's gesture detector turns taps on either icon into calls
 * on the root fragment, editSampleData or deleteDatasetItem, passing the row's sample name. The
 * adapter changes no data itself; the fragment acts on the name it receives.
 */
package app.analysis;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;

import java.util.ArrayList;

public class NumericalDataSetListAdapter extends RecyclerView.Adapter<NumericalDataSetListAdapter.DataSetViewHolder> {

    /** the tag */
    private String tag = "NumericalAnalysisDataSetListAdapter";

    /** context */
    private Context context;

    /** The sample names. */
    private ArrayList<String> sampleNames;

    /** The fragment. */
    private NumericalAnalysisRootFragment fragment;

    /**
     * Read by the same index as sampleNames, and allowed to hold fewer entries than there are
     * names.
     */
    private ArrayList<CalibrationSample> samples;

    /**
     * Instantiates a new numerical data set list adapter.
     *
     * @param context
     */
    public NumericalDataSetListAdapter(final Context context, ArrayList<String> sampleNames,
                                       ArrayList<CalibrationSample> samples, NumericalAnalysisRootFragment fragment) {

        super();
        this.context = context;
        this.sampleNames = sampleNames;
        this.fragment = fragment;
        // Both lists are kept by reference, so changes made by the fragment show once the
        // RecyclerView rebinds.
        this.samples = samples;
    }

    @Override
    public void onBindViewHolder(DataSetViewHolder viewHolder, int position) {

        final String item = sampleNames.get(position);
        // A position past the end of samples gets null: with 3 names and 2 samples, row 2 shows
        // its name and an empty values line.
        final CalibrationSample sample = (samples.size() > position) ? samples.get(position) : null;
        viewHolder.bind(item, sample);
    }

    @Override
    public DataSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.numerical_analysis_dataset_element, parent, false);

        return new DataSetViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Only names count, so a sample without a name is never shown.
        return sampleNames.size();
    }

    /**
     * data set view holder
     */
    public class DataSetViewHolder extends RecyclerView.ViewHolder {

        /** The row view */
        private View rowView = null;

        /** The gesture detector */
        private GestureDetector gestureDetector;

        public DataSetViewHolder(View rowView) {

            super(rowView);
            this.rowView = rowView;
            // One detector serves both icons of the row, so events from the rename and delete
            // icons go through the same instance.
            gestureDetector = new GestureDetector(context, new SingleTapListener());

        }

        /** Bind data to layout */
        public void bind(final String sampleName, CalibrationSample sample) {

            String valuesString = "";
            if (sample != null) {
                // The last list element is used as the latest reading: corrected A1 values 0.41
                // then 0.43 give "A1 = " followed by 0.43 formatted.
                if (sample.getCorrectedA1Values().size() > 0) {
                    valuesString = "A1 = " + AppConstants.formatFloat(sample.getCorrectedA1Values().get(sample.getCorrectedA1Values().size() - 1));
                }
                if (sample.getCorrectedA2Values().size() > 0) {
                    String a2String = "       A2 = " + AppConstants.formatFloat(sample.getCorrectedA2Values().get(sample.getCorrectedA2Values().size() - 1));
                    valuesString += a2String;
                }
                // -1 marks a sample with no mean yet, and then the ΔA part is left out.
                if (sample.getAMean() != -1) {
                    // With all three parts the line reads "A1 = x", "A2 = y" and "ΔA = z"
                    // separated by seven spaces each; a sample with only a mean gives a line that
                    // starts with those spaces.
                    String absString = "       \u0394A = " + AppConstants.formatFloat(sample.getAMean());
                    valuesString += absString;
                }
            }

            final ImageView editImage = (ImageView)rowView.findViewById(R.id.renameIV);
            final ImageView deleteImage = (ImageView)rowView.findViewById(R.id.deleteIV);
            final TextView sampleNameTextView = (TextView) rowView.findViewById(R.id.sampleNameEditText);
            final TextView absorbanceTextView = (TextView)rowView.findViewById(R.id.absorbanceTextView);

            // An empty result clears the text view, so a reused row keeps no earlier values.
            absorbanceTextView.setText(valuesString);
            // Listeners below are set again on every bind, so they always capture the name of the
            // row's current sample.
            sampleNameTextView.setText(sampleName);

            // gestione touch al click dell'immagine per rinominare il campione
            editImage.setOnTouchListener(new View.OnTouchListener() { //rename onClick Setting
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A background is set on press so there is a drawable to tint; on
                            // release it is removed with resource 0, leaving the icon bare.
                            editImage.setBackgroundResource(R.drawable.main_menu_row_background);
                             v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ImageView viewImage = (ImageView) v;
                            viewImage.getBackground().clearColorFilter();
                            viewImage.setBackgroundResource(0);
                            viewImage.invalidate();
                            break;
                    }
                    // A tap asks the fragment to rename the sample by name, not by position.
                    if (gestureDetector.onTouchEvent(event)) {
                        fragment.editSampleData(sampleName);
                    }
                    // Every event is consumed so this icon keeps getting the rest of the gesture.
                    return true;
                }
            });

            // gestione touch al click dell'immagine per eliminare il campione
            deleteImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            deleteImage.setBackgroundResource(R.drawable.main_menu_row_background);
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ImageView viewImage = (ImageView) v;
                            viewImage.getBackground().clearColorFilter();
                            viewImage.setBackgroundResource(0);
                            viewImage.invalidate();
                            break;
                    }
                    if (gestureDetector.onTouchEvent(event)) {
                        // The fragment receives only the name, so two rows with the same name are
                        // not told apart here.
                        fragment.deleteDatasetItem(sampleName);
                    }
                    return true;
                }
            });
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids and view types both equal the position, so each position gets its own holder pool.
        return position;
    }

    @Override
    public int getItemViewType(int index) {
        return index;
    }


}
