/*
 * Shows unfinished analyses as RecyclerView rows and lets the user resume or delete them through
 * the owning fragment. onBindViewHolder builds each row's title from the record's name, its kit
 * and a sample count computed from its step results, then fills in the user, date, category image
 * and location. A tap on a row asks for confirmation and then calls fragment.startAnalysis. A tap
 * on the overflow icon opens a menu whose delete entry asks for confirmation and then calls
 * fragment.deleteAnalysis. One GestureDetector is shared by every row and overflow icon, and the
 * records list given to the constructor is the same list later cleared and refilled.
 */
package app.analysis;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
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
import androidx.recyclerview.widget.RecyclerView;

import app.db.MainDbDataSource;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.UnfinishedAnalysisListFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;

import java.util.ArrayList;
import java.util.Collections;

public class UnfinishedAnalysisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AnalysisHistoryRecordDescriptor> records = null;
    private Context context;
    /**
     * Shared by all holders; a gesture is acted on when onTouchEvent returns true for events fed
     * from any row or icon.
     */
    private GestureDetector gestureDetector;
    private UnfinishedAnalysisListFragment fragment;

    public UnfinishedAnalysisAdapter(Context context, ArrayList<AnalysisHistoryRecordDescriptor> records, UnfinishedAnalysisListFragment fragment) {
        super();
        this.records = records;
        this.context = context;
        this.fragment = fragment;
        this.gestureDetector = new GestureDetector(context, new SingleTapListener());
    }

    public class AnalysisViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public TextView titleView;
        public TextView subtitleView;
        public TextView additionalInfoView;
        public TextView locationView;
        public ImageView categoryImage;
        public ImageView overflowMenu;

        AnalysisViewHolder(Context context, View view) {
            super(view);
            this.context = context;
            this.overflowMenu = view.findViewById(R.id.overflowMenu);
            this.titleView = view.findViewById(R.id.titleTextView);
            this.subtitleView = view.findViewById(R.id.subTitleTextView);
            this.locationView = view.findViewById(R.id.locationTextView);
            this.additionalInfoView = view.findViewById(R.id.additionalInfoTextView);
            this.categoryImage = view.findViewById(R.id.categoryImageView);

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN tints the background with the pressed colour, and UP or CANCEL
                    // clears it, so a scroll that takes over the gesture still removes the tint.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    if (gestureDetector.onTouchEvent(event)) {
                        // The position is read at tap time, so it reflects the current layout
                        // rather than the position at bind time.
                        int position = AnalysisViewHolder.this.getLayoutPosition();
                        confirmRecover(position);
                    }
                    // Consuming every event keeps the detector receiving the full sequence from
                    // DOWN to UP.
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.unfinished_analysis_list_row, parent, false);

        RecyclerView.ViewHolder vh = new AnalysisViewHolder(parent.getContext(), v);
        return vh;
    }

    /**
     * Shows a yes/no dialog where only Yes acts. records.get(position) is evaluated when Yes is
     * pressed, not when the dialog opens.
     */
    private void confirmDelete(Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_delete_analysis)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.deleteAnalysis(records.get(position));
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as confirmDelete, but it resumes the record through fragment.startAnalysis and
     * uses the adapter's own context.
     */
    private void confirmRecover(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_recover_analysis)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.startAnalysis(records.get(position));
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change when records shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position, while every type inflates the same layout.
        return position;
    }

    public void addRecords(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        // Appends to the shared list without notifying observers.
        this.records.addAll(records);
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getRecords() {
        return this.records;
    }

    public void setRecords(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        // Clears and refills the same list object instead of replacing it, so any other holder of
        // that list sees the change.
        this.records.clear();
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
        final AnalysisHistoryRecordDescriptor record = records.get(position);

        // Opens a data source on every bind to read the current user's name, which is shown as the
        // subtitle.
        MainDbDataSource mainDbDataSource = new MainDbDataSource(context);
        String user = mainDbDataSource.getCurrentUser().getmUsername();
        String date = record.getCreatedAt();

        AnalysisViewHolder holder = (AnalysisViewHolder) baseHolder;

        String analysisNameProvidedByTheUser = record.getAnalysisNameProvidedByTheUser();
        ArrayList<String> activeAnalysis = new ArrayList<>();

        String AnalysesStr = record.getCurrentAnalysisTypes();
        String experimentMethodId = record.getExperimentMethodId();
        // AnalysesStr holds name:flag entries separated by "|", and names whose flag parses as
        // true are active. For example, "color:true|numerical:false" yields [color]. Each entry
        // needs a colon, or split(":")[1] throws.
        if (!"".equals(AnalysesStr)) {
            for (int i = 0; i < AnalysesStr.split("\\|").length; i++) {
                if (Boolean.parseBoolean(AnalysesStr.split("\\|")[i].split(":")[1])) {
                    activeAnalysis.add(AnalysesStr.split("\\|")[i].split(":")[0]);
                }
            }
        }

        int sampleCount = 0;
        ArrayList<StepResult> stepResults = record.getStepResults();
        ArrayList<String> sampleNameOfEachSampleInTheSampleBlock = new ArrayList<>();
        ArrayList<String> uniqueSampleNames = new ArrayList<>();
        // With no active analyses, every step except Dark and Ref counts directly. With active
        // analyses, each step that is not Dark, Ref or Blank and has a non-empty sample name is
        // collected by name, both in full and in a unique list, for the rules below.
        for (StepResult item : stepResults) {
            // Dark and Ref shots should be filtered out
            if (activeAnalysis.size() == 0) {
                if ((!item.getX().equals(NetworkCommUtils.spectrumTypeDark)) && (!item.getX().equals(NetworkCommUtils.spectrumTypeRef)))
                    sampleCount += 1;
            } else if ((!(item.getX().equals(NetworkCommUtils.spectrumTypeDark)))
                    && (!(item.getX().equals(NetworkCommUtils.spectrumTypeRef)))
                    && (!(item.getX().equals(NetworkCommUtils.spectrumTypeBlank)))
                    && (item.getSampleName() != null && !"".equals(item.getSampleName()))
            ) {
                sampleNameOfEachSampleInTheSampleBlock.add(item.getSampleName());
                if (!uniqueSampleNames.contains(item.getSampleName()))
                    uniqueSampleNames.add(item.getSampleName());
            }
        }

        // The first matching rule decides the count. A color-method record counts unique names,
        // overriding the count above. A numerical analysis counts names seen exactly twice, so [A,
        // A, B] gives 1. Color, cielab or time count unique names, and any other active set leaves
        // 0. With no active analyses no names are collected, so a color-method record then shows
        // 0.
        if (experimentMethodId.equals(AppConstants.COLOR_EXPERIMENT_METHOD))
            sampleCount = uniqueSampleNames.size();
        else if (activeAnalysis.indexOf("numerical") != -1) {
            //start from a unique list of sample name
            for (String uniqueSampleName : uniqueSampleNames) {
                // a sample is counted only when it occurs exactly twice
                if (Collections.frequency(sampleNameOfEachSampleInTheSampleBlock, uniqueSampleName) == 2)
                    sampleCount += 1;
            }
        }
        else if (activeAnalysis.indexOf("color") != -1 || activeAnalysis.indexOf("cielab") != -1 || activeAnalysis.indexOf("time") != -1)
            sampleCount = uniqueSampleNames.size();

        int na = sampleCount;
        String text = na + " " + context.getString(R.string.analyzed_samples);
        // Zero and every count other than 1 use the plural string.
        if (na == 1) {
            text = na + " " + context.getString(R.string.analyzed_sample);
        }
        // The title starts with the user's name if it is non-empty, else with the experiment name.
        // A non-empty AnalysesStr adds "kit" and the experiment name before the count text inside
        // the parentheses.
        if (!"".equals(analysisNameProvidedByTheUser)) {
            if (!"".equals(AnalysesStr)) {
                holder.titleView.setText(analysisNameProvidedByTheUser + " (kit " + record.getExperimentName() + ", " + text + ")");
            } else {
                holder.titleView.setText(analysisNameProvidedByTheUser + " (" + text + ")");
            }
        } else {
            if (!"".equals(AnalysesStr)) {
                holder.titleView.setText(record.getExperimentName() + " (kit " + record.getExperimentName() + ", " + text + ")");
            } else {
                holder.titleView.setText(record.getExperimentName() + " (" + text + ")");
            }
        }
        holder.subtitleView.setText(user);
        holder.additionalInfoView.setText(date);

        ImageView categoryImage = holder.categoryImage;
        // Types 0 and 1 hide the image, and 2 to 5 show a fixed drawable. Any other value leaves
        // the image as the holder last had it.
        if (record.getAnalysisType() == 1) {
            categoryImage.setVisibility(View.GONE);
        } else
        if (record.getAnalysisType()  == 0) {
            // hide the image in the row
            categoryImage.setVisibility(View.GONE);
        } else
        if (record.getAnalysisType()  == 2) {
            categoryImage.setImageResource(R.drawable.grapes);
            categoryImage.setVisibility(View.VISIBLE);
        } else
        if (record.getAnalysisType()  == 3) {
            categoryImage.setImageResource(R.drawable.olio);
            categoryImage.setVisibility(View.VISIBLE);
        } else
        if (record.getAnalysisType()  == 4) {
            categoryImage.setImageResource(R.drawable.birra_list);
            categoryImage.setVisibility(View.VISIBLE);
        } else
        if (record.getAnalysisType()  == 5) {
            categoryImage.setImageResource(R.drawable.ic_cuvetta_store);
            categoryImage.setVisibility(View.VISIBLE);
        }

        TextView locationView = holder.locationView;
        String location = record.getLocationDescription();
        // Only the empty string hides the location view.
        if (!"".equals(location)) {
            locationView.setText(location);
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setVisibility(View.GONE);
        }

        // Click listeners
        holder.overflowMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While pressed, the icon gets a row background tinted with the pressed colour. On
                // UP or CANCEL the tint is cleared and the background removed again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        view.setBackgroundResource(R.drawable.main_menu_row_background);
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        view.getBackground().clearColorFilter();
                        view.setBackgroundResource(0);
                        view.invalidate();
                        break;
                    }
                }
                // The popup is themed through a ContextThemeWrapper and anchored to the icon. Only
                // the delete item is handled, and it uses the position passed to this bind rather
                // than the current layout position.
                if (gestureDetector.onTouchEvent(event)) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.OverflowPopupMenu);
                    PopupMenu popupMenu = new PopupMenu(wrapper, v);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete_sample: {
                                    confirmDelete(context, position);
                                    break;
                                }
                            }
                            // Returning true marks every menu click as handled, including items
                            // with no case.
                            return true;
                        }
                    });
                    popupMenu.inflate(R.menu.unfinished_analysis_overflow_menu_options);
                    popupMenu.show();
                }
                return true;
            }
        });
    }
}
