/*
 * Shows a list of sample records as rows in a RecyclerView and reports which row the user picks
 * through DeltaERefListener. onCreateViewHolder inflates a row layout and onBindViewHolder hands
 * the record at that index to SessionViewHolder.bind, which fills in the name, the L, a, b text
 * and a color swatch. Each holder's touch listener tints the row while it is pressed and passes
 * every event to the shared gestureDetector. When the detector reports a handled gesture, the
 * index saved by the last bind is passed to selectedDeltaERefFromCurrentSession.
 */
package app.analysis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;

import app.callbacks.DeltaERefListener;

import java.util.ArrayList;

public class CurrentSessionsAdapter extends RecyclerView.Adapter<CurrentSessionsAdapter.SessionViewHolder> {
    private DeltaERefListener listener;
    private ArrayList<SampleRecord> samples;
    private Context context;
    private GestureDetector gestureDetector;
    private final String tag = "previousColorSessionsForChoosingDeltaERefListAdapter";

    public CurrentSessionsAdapter(DeltaERefListener listener, Context context, ArrayList<SampleRecord> samples) {
        this.listener = listener;
        this.samples = samples;
        this.context = context;
        // Built here and built again by each SessionViewHolder constructor, so every row's touch
        // listener ends up feeding whichever detector was created most recently.
        gestureDetector = new GestureDetector(context, new SingleTapListener());
    }

    @Override
    public void onBindViewHolder(@NonNull CurrentSessionsAdapter.SessionViewHolder holder, int position) {
        // The list index is both the data lookup and the value the holder later reports on
        // selection; an index at or past samples.size() throws.
        holder.bind(this.samples.get(position), position);
    }

    @NonNull
    @Override
    public CurrentSessionsAdapter.SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself; the
        // parent is passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.current_color_sessions_for_choosing_delta_e_element, parent, false);

        return new CurrentSessionsAdapter.SessionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.samples.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it follows the row's place in the list rather than the
        // record it shows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the index makes every position its own view type, so a holder is never
        // recycled into a different position; onCreateViewHolder ignores viewType and inflates the
        // same layout for all of them.
        return position;
    }

    public class SessionViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        /**
         * Index set by bind and read by the touch listener when a selection is reported.
         */
        private int position;

        public SessionViewHolder(final View rowView) {
            super(rowView);
            this.rowView = rowView;
            gestureDetector = new GestureDetector(context, new SingleTapListener());
            rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN tints the row background with AppConstants.pressedColor;
                            // UP and CANCEL remove the tint, so an interrupted gesture also clears
                            // it.
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    // Every event, not only DOWN and UP, goes to the detector, which needs the
                    // whole sequence to recognise a gesture.
                    if (gestureDetector.onTouchEvent(event)) {
                        listener.selectedDeltaERefFromCurrentSession(position);
                    }

                    // Consuming every event keeps the row receiving the rest of the gesture after
                    // ACTION_DOWN; no other click handler on rowView sees these events.
                    return true;
                }
            });
        }

        public void bind(SampleRecord sampleRecord, int position) {
            this.position = position;
            LinearLayout containerLL = (LinearLayout) rowView.findViewById(R.id.containerLL);
            TextView sampleNameTextView = (TextView) rowView.findViewById(R.id.sampleNameTextView);
            TextView sampleLabTextView = (TextView) rowView.findViewById(R.id.sampleLabTextView);
            LinearLayout colorContainerLL = (LinearLayout) rowView.findViewById(R.id.colorBg);

            sampleNameTextView.setText(sampleRecord.getSampleName());

            // The tooltip repeats the name so it can be read in full when the text view cuts it
            // short.
            TooltipCompat.setTooltipText(sampleNameTextView, sampleRecord.getSampleName());

            // -1.0f in any one of L, a or b marks a sample with no reading, and all three must
            // differ from it; for example L = 50.0, a = -1.0, b = 12.0 takes the else branch and
            // shows the placeholder text.
            if (Float.compare(sampleRecord.getL(), -1.0f) != 0 && Float.compare(sampleRecord.getA(), -1.0f) != 0 && Float.compare(sampleRecord.getB(), -1.0f) != 0) {
                String strLAB = "L = " + sampleRecord.getL() + " ; a = " + sampleRecord.getA() + " ; b = " + sampleRecord.getB();
                sampleLabTextView.setText(strLAB);

                TooltipCompat.setTooltipText(sampleLabTextView, strLAB);

                // ColorUtils.LABToColor converts the CIELAB triple to an ARGB int for the swatch
                // background.
                colorContainerLL.setBackgroundColor(ColorUtils.LABToColor(sampleRecord.getL(), sampleRecord.getA(), sampleRecord.getB()));

                colorContainerLL.setVisibility(View.VISIBLE);
            } else {
                // A sample with no reading gets no swatch, a grey row background, black text and
                // the not-read-yet string in place of the values.
                colorContainerLL.setVisibility(View.GONE);
                containerLL.setBackgroundResource(R.drawable.info_background_grey);
                sampleLabTextView.setTextColor(Color.BLACK);
                sampleLabTextView.setText(context.getString(R.string.sample_not_read_yet));
            }
        }
    }
}
