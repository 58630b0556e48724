/*
 * Lists samples from earlier color sessions so the user can pick one as the delta E reference.
 * Each row shows the sample name, session name and date and its L, a, b values, with tooltips
 * repeating those texts, and a background in the color those values give. A tap on a row sends the
 * position stored by the last bind to the DeltaERefListener, which is the index into the sessions
 * list. Holders have no detector of their own: they all use the adapter's single gestureDetector
 * field, which each new holder replaces.
 */
package app.analysis;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;

import app.callbacks.DeltaERefListener;

import java.util.ArrayList;

/**
 * adapter for previous color sessions, used to choose the delta E reference
 * 
 */
public class PreviousSessionsListAdapter extends RecyclerView.Adapter<PreviousSessionsListAdapter.SessionViewHolder> {

    /**
     * Inner class, so it reads the adapter's context, listener and detector field.
     */
    public class SessionViewHolder extends RecyclerView.ViewHolder {

        /** the row view */
        private View rowView;

        /** selected item position */
        private int selectedPosition;

        public SessionViewHolder(View rowView) {

            super(rowView);
            this.rowView = rowView;

            // This assigns the adapter's gestureDetector field, not a holder field, replacing the
            // one built in the constructor; each row's listener reads the field when events
            // arrive.
            gestureDetector = new GestureDetector(context, new SingleTapListener());
            rowView.setOnTouchListener(new View.OnTouchListener() {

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

                if (gestureDetector.onTouchEvent(event)) {
                    // Reports the position from the last bind, so a rebound holder reports its new
                    // row.
                    listener.selectedDeltaERefFromPastSession(selectedPosition);
                }

                return true;
            }
        });

        }

        /**
         * Bind data to layout
         */
        public void bind(SampleRecord sample, int position) {


        // Stored here because the touch listener is set once in the constructor and needs the
        // current row.
        this.selectedPosition = position;

        final TextView sampleNameTextView = (TextView)rowView.findViewById(R.id.sampleNameTextView);
        final TextView sessionNameTextView = (TextView)rowView.findViewById(R.id.sessionNameTextView);
        final TextView sessionDateTextView = (TextView)rowView.findViewById(R.id.sessionDateTextView);
        final TextView sampleLabTextView = (TextView)rowView.findViewById(R.id.sampleLabTextView);
        final LinearLayout colorBg = (LinearLayout)rowView.findViewById(R.id.colorBg);

        sampleNameTextView.setText(sample.getSampleName());
        TooltipCompat.setTooltipText(sampleNameTextView, sample.getSampleName());

        String sessionNameText = context.getString(R.string.session_name) + ": " + sample.getSessionName();

        sessionNameTextView.setText(sessionNameText);
        TooltipCompat.setTooltipText(sessionNameTextView, sessionNameText);

        sessionDateTextView.setText(sample.getSessionDate());
        TooltipCompat.setTooltipText(sessionDateTextView, sample.getSessionDate());

        // L 50.0, a 10.0 and b -5.0 give "L = 50.0 ; a = 10.0 ; b = -5.0".
        String labString = "L = " + sample.getL() + " ; a = " + sample.getA() + " ; b = " + sample.getB();

        sampleLabTextView.setText(labString);
        TooltipCompat.setTooltipText(sampleLabTextView, labString);

        // ColorUtils.LABToColor turns CIE Lab into an opaque ARGB int and expects L in 0 to 100
        // and a and b in -128 to 127.
        int bgColor = ColorUtils.LABToColor(sample.getL(), sample.getA(), sample.getB());

        colorBg.setBackgroundColor(bgColor);




        }

    } // end holder

    /** the tag */
    private final String tag = "previousColorSessionsForChoosingDeltaERefListAdapter";

    /** listener */
    private DeltaERefListener listener;

    /** the sessions array */
    private ArrayList<SampleRecord> sessions;

    /** the context */
    private Context context;

    /** the gesture detector */
    private GestureDetector gestureDetector;


    /**
     * constructor
     * @param listener
     * @param context
     * @param sessions
     */
    public PreviousSessionsListAdapter(DeltaERefListener listener, Context context,
                                       ArrayList<SampleRecord> sessions) {

        super();

        this.listener = listener;

        this.sessions = sessions;

        this.context = context;

        // Every holder created later overwrites this detector.
        this.gestureDetector = new GestureDetector(context, new SingleTapListener());
    }


    @Override
    public void onBindViewHolder(SessionViewHolder viewHolder, int position) {

        // The position is passed on because the holder reports it on tap.
        final SampleRecord sample = sessions.get(position);
        viewHolder.bind(sample, position);
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.previous_color_sessions_for_choosing_delta_e_element, parent, false);
        return new SessionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // One row per stored sample record, with no headers.
        return sessions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int index) {
        // One view type per position, so holders are reused only for their own row.
        return index;
    }

}
