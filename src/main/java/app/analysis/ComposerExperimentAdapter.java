/*
 * Shows composer experiments as RecyclerView rows with an icon, name, duration and description,
 * and passes row actions back out. One shared adapter is kept in a static field: createInstance
 * builds it only once, and getInstance returns null until then. A single tap on a row goes to the
 * ExecuteButtonListener. The overflow button opens a popup whose items either confirm a deletion
 * through the fragment's notifyOffsetChanged or send the experiment's fields to the fragment's
 * notifyRecordSaved. The list given at creation is held and changed in place.
 */
package app.analysis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ComposerExperimentsListFragment;
import com.calrerio.braneno.model.ComposerExperiment;

import java.util.List;

public class ComposerExperimentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ComposerExperimentsListFragment fragment;

    /**
     * Package-private so the menu listener can pass it to showDeleteDialog.
     */
    Context context;
    private List<ComposerExperiment> experiments;
    private ExecuteButtonListener executeListener;

    /**
     * Shared by all callers; createInstance sets it, and setInstance can replace or clear it.
     */
    private static ComposerExperimentAdapter instance;

    private ComposerExperimentAdapter(Context context, List<ComposerExperiment> rows, ComposerExperimentsListFragment fr) {
        experiments = rows;
        fragment = fr;
        this.context = context;
    }

    public static ComposerExperimentAdapter getInstance() {
        return instance;
    }

    /**
     * Once an instance exists, the arguments are ignored and the first adapter is returned with
     * its original context, list and fragment. Calling setInstance(null) first lets a new one be
     * built.
     */
    public static ComposerExperimentAdapter createInstance(Context context, List<ComposerExperiment> row, ComposerExperimentsListFragment fr) {
        if(instance == null)
            instance = new ComposerExperimentAdapter(context, row, fr);
        return instance;
    }

    public static void setInstance(ComposerExperimentAdapter instance) {
        ComposerExperimentAdapter.instance = instance;
    }

    /**
     * Unlike replaceExperiments, this does not call notifyDataSetChanged, so the caller has to
     * notify the adapter before the new rows appear.
     */
    public void addExperiments (List<ComposerExperiment> e) {
        experiments.addAll(e);
    }

    @Override
    public int getItemCount() {
        return experiments.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row index, so it changes whenever rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Even rows get type 0 and odd rows type 1, but onCreateViewHolder ignores the type and
        // inflates the same layout for both.
        return (position % 2 == 0) ? 0 : 1;
    }

    public List<ComposerExperiment> getExperiments() {
        return experiments;
    }

    public void setExecuteListener(ExecuteButtonListener listener) {
        executeListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ComposerExperiment experiment = experiments.get(position);
        String name = experiment.getExperimentName();
        String methodIcon = experiment.getMethodIcon();
        String methodDescriptionTxt = experiment.getMethodDescription();
        String methodDurationTxt = experiment.getMethodDuration();
        Resources resources = context.getResources();
        Drawable methodIconDrawable;
        FileLogger.debug("ComposerExpAdapter", "onBindViewHolder: methodIcon = " + methodIcon);
        // getIdentifier returns 0 when no drawable has this name, and getDrawable then throws, so
        // the catch falls back to the ic_cuvetta_store drawable.
        int methodDrawableResourceId = resources.getIdentifier(methodIcon, "drawable", context.getPackageName());
        try {
            methodIconDrawable = ContextCompat.getDrawable(context, methodDrawableResourceId);
        } catch (Exception e) {
            methodDrawableResourceId = resources.getIdentifier("ic_cuvetta_store", "drawable", context.getPackageName());
            methodIconDrawable = ContextCompat.getDrawable(context, methodDrawableResourceId);
        }

        // This cast holds because onCreateViewHolder only ever creates ExperimentViewHolder.
        ComposerExperimentAdapter.ExperimentViewHolder viewHolder = (ComposerExperimentAdapter.ExperimentViewHolder) holder;
        (viewHolder).methodIcon.setImageDrawable(methodIconDrawable);
        (viewHolder).nameText.setText(name);
        (viewHolder).dateText.setText(context.getResources().getString(R.string.duration) + methodDurationTxt);
        (viewHolder).descriptionText.setText(methodDescriptionTxt);

        (viewHolder).overflowButton.setOnClickListener(new OverflowMenuClickListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.composer_experiment_list_row, viewGroup, false);
        return new ComposerExperimentAdapter.ExperimentViewHolder(viewGroup.getContext(), itemView);
    }

    /**
     * Holds the row's views and turns its touch events into a pressed highlight and an execute
     * call.
     */
    public class ExperimentViewHolder extends RecyclerView.ViewHolder {
        public ImageView methodIcon;
        public ImageView overflowButton;
        public TextView nameText;
        public TextView dateText;
        public TextView descriptionText;
        private GestureDetector gestureDetector;
        public Context context;

        /**
         * Gives the anonymous touch listener a way to reach the outer adapter's private
         * executeExperiment.
         */
        final ComposerExperimentAdapter getAdapter() {
            return ComposerExperimentAdapter.this;
        }

        ExperimentViewHolder(Context context, View view) {
            super(view);
            this.context = context;
            // SingleTapListener returns true from onSingleTapUp, so onTouchEvent reports true
            // exactly when a single tap completes.
            gestureDetector = new GestureDetector(context, new SingleTapListener());

            methodIcon = (ImageView) view.findViewById(R.id.methodImageView);
            overflowButton = (ImageView) view.findViewById(R.id.overflowMenu);
            nameText = (TextView) view.findViewById(R.id.composerExperimentName);
            dateText = (TextView) view.findViewById(R.id.composerExperimentLastEditedDate);
            descriptionText = (TextView) view.findViewById(R.id.composerExperimentDescription);

            // Highlights the row while pressed and runs the experiment on a single tap
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // While the row is pressed, its background is tinted and the overflow
                            // button's background is removed; both are restored on UP or CANCEL.
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            (overflowButton).setBackgroundResource(0);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            (overflowButton).setBackgroundResource(R.drawable.main_menu_row_background);
                            break;
                    }
                    // The detector sees every event, DOWN included, and the row position is read
                    // at tap time, so the current position is used even after rows move.
                    if (gestureDetector.onTouchEvent(event)) {
                        getAdapter().executeExperiment(getLayoutPosition());
                    }
                    // Returning true consumes the gesture, so this view keeps getting the MOVE and
                    // UP events the detector needs to recognise a tap.
                    return true;
                }
            });
        }
    }

    /**
     * Confirming only hands the experiment id and position to the fragment through
     * notifyOffsetChanged; the adapter itself removes nothing, and Cancel just closes the dialog.
     */
    final void showDeleteDialog(Context context, final int layoutPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.analysis_back_title))
                .setMessage(context.getResources().getString(R.string.delete_sample_confirm))
                .setPositiveButton(context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileLogger.debug("ComposerExpAdapter", "onClick: layoutPosition = " + layoutPosition);
                        FileLogger.debug("ComposerExpAdapter", "onClick: mComposerExperiments.size() = " + experiments.size());
                        FileLogger.debug("ComposerExpAdapter", "onClick: mComposerExperiments.get(layoutPosition).getmId() = " + experiments.get(layoutPosition).getmId());
                        fragment.notifyOffsetChanged(experiments.get(layoutPosition).getmId(), layoutPosition);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.dialog_cancel), null)
                .create()
                .show();
    }

    /**
     * Passes the name, composer experiment string, id, analysis types and method id of the row at
     * this position to the fragment for editing.
     */
    final void editExperiment(int layoutPosition) {
        fragment.notifyRecordSaved(experiments.get(layoutPosition).getExperimentName(), experiments.get(layoutPosition).getmComposerExperiment(), experiments.get(layoutPosition).getmId(),
                experiments.get(layoutPosition).getCurrentAnalysisTypes(), experiments.get(layoutPosition).getExperimentMethodId());
    }

    /**
     * Returns true for every menu item, including ids it does not handle.
     */
    private class OverflowMenuItemListener implements PopupMenu.OnMenuItemClickListener {
        final ComposerExperimentAdapter.OverflowMenuClickListener listener;

        OverflowMenuItemListener(ComposerExperimentAdapter.OverflowMenuClickListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete_sample:
                    listener.adapter.showDeleteDialog(listener.adapter.context, listener.position);
                    return true;
                case R.id.edit_experiment:
                    listener.adapter.editExperiment(listener.position);
                    return true;
            }
            return true;
        }
    }

    /**
     * If no listener has been set, the tap is only logged as an error.
     */
    private void executeExperiment(int layoutPosition) {
        if (executeListener != null)
            executeListener.onExecuteClicked(experiments.get(layoutPosition).getmComposerExperiment(), experiments.get(layoutPosition).getmId(), experiments.get(layoutPosition).getCurrentAnalysisTypes(),
                    experiments.get(layoutPosition).getExperimentName(), experiments.get(layoutPosition).getExperimentMethodId());
        else
            FileLogger.error("ComposerExpAdapter", "mIOnExecuteButtonClickedListener not set correctly");
    }

    /**
     * The position is fixed when the row is bound, unlike a single tap, which reads the layout
     * position when the tap happens.
     */
    public class OverflowMenuClickListener implements View.OnClickListener {
        final ComposerExperimentAdapter adapter;
        final int position;

        OverflowMenuClickListener(ComposerExperimentAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Wrapping the context applies the OverflowPopupMenu style to the popup.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(adapter.context, R.style.OverflowPopupMenu);

            PopupMenu popup = new PopupMenu(wrapper, v);
            popup.setOnMenuItemClickListener(new OverflowMenuItemListener(this));
            popup.inflate(R.menu.experiment_overflow_menu_options);
            popup.show();
        }
    }

    /**
     * Clears and refills the same list object the adapter was created with. If resultList is that
     * same list, for example one taken from getExperiments, clear empties it first and the adapter
     * ends up empty.
     */
    public void replaceExperiments(List<ComposerExperiment> resultList) {
        experiments.clear();
        experiments.addAll(resultList);
        notifyDataSetChanged();
    }

    /**
     * executeExperiment fills these parameters in order with the composer experiment string, id,
     * current analysis types, name and method id.
     */
    public interface ExecuteButtonListener {
        public void onExecuteClicked(String composerLoopExperiment, long exId, String exType, String expName, String methodId);
    }

}
