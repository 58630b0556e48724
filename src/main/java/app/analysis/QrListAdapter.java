/*
 * RecyclerView adapter that shows a list of title strings in kit_element rows and reports the
 * tapped row's title to SelectAnalysisBetweenListOrQrFragment through onKitSelected.
 * onBindViewHolder stores the title in its holder. The holder's touch listener tints the row while
 * it is pressed and feeds each event to a GestureDetector. When the detector reports a gesture,
 * the stored title is passed to the fragment.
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

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.SelectAnalysisBetweenListOrQrFragment;
import com.google.gson.Gson;

import java.util.ArrayList;

public class QrListAdapter extends RecyclerView.Adapter<QrListAdapter.ItemViewHolder>{

    private final String logTag = "QrsListAdapter";
    private Context context;
    /**
     * Kept by reference rather than copied, so changes made by the owner appear here after the
     * usual notify calls.
     */
    private ArrayList<String> items;
    private SelectAnalysisBetweenListOrQrFragment fragment;

    public QrListAdapter(Context context, ArrayList<String> items, SelectAnalysisBetweenListOrQrFragment fragment) {
        this.items = items;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.kit_element, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bindTitle(items.get(position));
    }

    /**
     * Uses the position as the id: row 3 gets id 3, so ids shift when items are inserted or
     * removed.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView only reuses a
     * holder for the same position. onCreateViewHolder ignores viewType and inflates the same
     * layout each time.
     */
    @Override
    public int getItemViewType(int pos) {
        return pos;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View rootView = null;

        /**
         * Empty until bindTitle runs; this value is what the fragment receives on a tap.
         */
        private String boundTitle = "";
        /**
         * One detector per holder, built from the adapter's context; SingleTapListener decides
         * which events count.
         */
        private GestureDetector gestureDetector = new GestureDetector(context,  new SingleTapListener());

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            new Gson();
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            ((LinearLayout)v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;

                        case MotionEvent.ACTION_UP:
                        // Clearing on cancel as well as on up removes the tint when a press is
                        // aborted, for example by scrolling.
                        case MotionEvent.ACTION_CANCEL: {
                            ((LinearLayout)v).getBackground().clearColorFilter();
                            ((LinearLayout)v).invalidate();
                            break;
                        }
                    }
                    // Every event goes to the detector, including those handled above; a true
                    // result sends the current boundTitle to the fragment.
                    if(gestureDetector.onTouchEvent(event)){
                        fragment.onKitSelected(boundTitle);
                    }
                    // Consuming every event delivers the full touch sequence to this listener, but
                    // the row's default click handling never runs.
                    return true;
                }
            });
        }

        public void bindTitle(String title) {
            boundTitle = title;
            titleView.setText(title);
        }
    }

}
