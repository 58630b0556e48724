/*
 * Fills the rows of a RecyclerView list of saved SampleRecord references. It turns taps on a row,
 * its edit button or its delete button into calls on a DeltaERefListener, passing the row's list
 * index. The adapter owns the record list, and removeItem and updateDescription change it and then
 * rebind every row, which also refreshes the index each holder keeps from bind. Every touch
 * handler tints its view while pressed and feeds the events to the one gestureDetector field of
 * the adapter, calling the listener only when that detector reports the event as handled.
 */
package app.analysis;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;

import app.callbacks.DeltaERefListener;

import java.util.ArrayList;

/*
 * This class adapts the previously saved delta E references loaded into the recycler view.
 * It fills each row with the sample data and the color box.
 * It also binds the row, edit and delete buttons to their listeners.
 * Taps are recognized using the gesture detector.
 */

public class PreviousDeltaERefAdapter extends RecyclerView.Adapter<PreviousDeltaERefAdapter.RefViewHolder> {
    private Context context;
    /**
     * Backing list held by reference, not copied, so changes made here are seen by the caller's
     * list and the reverse; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<SampleRecord> refs;
    private DeltaERefListener listener;
    /**
     * Shared by all holders and read at touch time, so every row and button uses whichever
     * detector was assigned last.
     */
    private GestureDetector gestureDetector;
    private final String listTag = "previousColorSessionsForChoosingDeltaERefListAdapter";

    public PreviousDeltaERefAdapter(DeltaERefListener listener, Context context, ArrayList<SampleRecord> refs) {
        this.listener = listener;
        this.refs = refs;
        this.context = context;
        gestureDetector = new GestureDetector(this.context, new SingleTapListener());
    }

    /**
     * Positions after the removed one shift down by one, so the whole list is rebound rather than
     * one row, which gives every holder its new index; e.g. removing index 1 of 3 makes the old
     * index 2 rebind as 1.
     */
    public void removeItem(int position) {
        refs.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so an item's id changes when items before it are removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RefViewHolder holder, int position) {
        holder.bind(refs.get(position), position);
    }

    @Override
    public int getItemCount() {return refs.size();}

    /**
     * Each position is its own view type, so a holder is only reused for the position it was
     * created for and each newly shown position inflates its own row.
     */
    @Override
    public int getItemViewType(int position) {return position;}

    @Override
    public RefViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.previously_selected_delta_e_ref_element, parent, false);
        RefViewHolder rvh = new RefViewHolder(view);
        return rvh;
    }

    /**
     * Changes the record in place and rebinds all rows so the description text, or its "-"
     * placeholder, updates.
     */
    public void updateDescription(int position, String description)
    {
        refs.get(position).setDescription(description);
        notifyDataSetChanged();
    }

    public class RefViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        /**
         * Index last passed to bind; the touch handlers read it when a tap is recognised, so it
         * must be current after list changes.
         */
        private int position;
        public RefViewHolder(View v) {
            super(v);
            rowView = v;
            // Replaces the adapter-wide detector, so the one built in the adapter constructor is
            // dropped once the first holder exists.
            gestureDetector = new GestureDetector(context, new SingleTapListener());
            rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The tint shows the pressed state until the finger lifts or the
                            // gesture is cancelled.
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    // Row selection is not gated by AppConstants.isBusy, unlike edit and delete.
                    if(gestureDetector.onTouchEvent(event)){
                        listener.selectedPreviouslySavedDeltaERef(position);
                    }

                    // Returning true keeps this view receiving the rest of the gesture (moves and
                    // the final up), which the detector needs to recognise a tap.
                    return true;
                }
            });
        }

        public void bind(SampleRecord r , int position) {
            this.position = position;

            TextView nameText = (TextView) rowView.findViewById(R.id.sampleNameTextView);
            TextView sessionName = (TextView) rowView.findViewById(R.id.sessionNameTextView);
            TextView dateText = (TextView) rowView.findViewById(R.id.sessionDateTextView);
            TextView labText = (TextView) rowView.findViewById(R.id.sampleLabTextView);
            TextView beerDescription = (TextView) rowView.findViewById(R.id.descriptionTextView);
            LinearLayout colorBox = (LinearLayout) rowView.findViewById(R.id.colorBg);
            ImageButton edit = (ImageButton) rowView.findViewById(R.id.editDeltaERef);
            ImageButton delete = (ImageButton) rowView.findViewById(R.id.deleteDeltaERef);

            nameText.setText(r.getSampleName());
            // The session name is prefixed with the localized session_name label and ": ".
            sessionName.setText(context.getString(R.string.session_name) + ": " + r.getSessionName());
            dateText.setText(r.getSessionDate());
            labText.setText("L = " + r.getL() + " ; a = " + r.getA() + " ; b = " + r.getB());
            // An empty description is shown as "-" so that field is not left blank.
            beerDescription.setText(!"".equals(r.getDescription()) ? r.getDescription() : "-");
            // LABToColor converts the CIE Lab values to an sRGB color int, so the box shows the
            // sample's color.
            colorBox.setBackgroundColor(ColorUtils.LABToColor(r.getL(), r.getA(), r.getB()));

            edit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    // Edit is ignored while AppConstants.isBusy is set, though the pressed tint
                    // still shows.
                    if (gestureDetector.onTouchEvent(event) && !AppConstants.isBusy) {
                        listener.editPreviouslySavedDeltaERef(position);
                    }

                    return true;
                }
            });

            delete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    if (gestureDetector.onTouchEvent(event) && !AppConstants.isBusy) {
                        // Same busy check as edit; the listener gets the bound index, not the
                        // record.
                        listener.deletePreviouslySavedDeltaERef(position);
                    }

                    return true;
                }
            });
        }
    }
}
