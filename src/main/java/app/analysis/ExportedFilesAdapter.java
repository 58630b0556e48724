/*
 * Shows exported files as rows, each with a name, an export time, a checkbox and a rename button.
 * fileNames and fileDates are parallel lists read by position, and checkbox changes add or remove
 * names in the shared ExportSelection. The rename button opens a dialog that renames the file on
 * disk, then updates fileNames, the row title, the selection and the view tags, which later
 * listeners read as the row's current name. One GestureDetector, fed by every touch listener,
 * decides when a touch counts as a tap.
 */
package app.analysis;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HistoryActivity;

import app.export.ExportSelection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExportedFilesAdapter extends RecyclerView.Adapter<ExportedFilesAdapter.ExportedFileHolder> {
    /**
     * Log tag passed to FileLogger when showing or dismissing a dialog fails.
     */
    private final String TAG = "ExportedFilesListAdapter";
    /**
     * Names in display order, indexed like fileDates; a rename searches and edits this list in
     * place, so the caller's list changes too.
     */
    private ArrayList<String> fileNames;
    /**
     * Export times in milliseconds, one per name at the same index; a rename leaves this list
     * unchanged.
     */
    private ArrayList<Long> fileDates;
    /**
     * Used for strings, toasts and dialogs, and cast to HistoryActivity to hide the keyboard, so
     * it must be that activity.
     */
    private Context context;
    /**
     * Shared selection whose selected-file list the checkboxes and renames edit.
     */
    private ExportSelection selection;

    /**
     * One detector shared by every row and every dialog button; each touch listener feeds it all
     * events and treats a true result as a tap.
     */
    private GestureDetector gestureDetector;

    public ExportedFilesAdapter(ExportSelection selection, Context context, ArrayList<String> fileNames, ArrayList<Long> fileDates) {
        this.selection = selection;
        this.fileNames = fileNames;
        this.fileDates = fileDates;
        this.context = context;

        this.gestureDetector = new GestureDetector(context, new SingleTapListener());
    }

    @Override
    public void onBindViewHolder(ExportedFileHolder holder, int position) {
        // Both lists are read at the same position while the count comes from fileNames, so
        // fileDates must be at least as long.
        holder.bind(fileNames.get(position), fileDates.get(position));
    }

    @Override
    public ExportedFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View expertedSampleView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.exported_element, parent, false);

        return new ExportedFileHolder(expertedSampleView);
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows before it are inserted or
        // removed.
        return (long) position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a recycled holder is only rebound to the
        // position it was created for.
        return position;
    }

    /**
     * Keeps one row's view and rewires its widgets each time bind runs.
     */
    public class ExportedFileHolder extends RecyclerView.ViewHolder {
        private String fileName = "";
        private View itemView;
        private long timestamp;

        public ExportedFileHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
        }

        /**
         * Fills one row for a file; each call replaces the checkbox and rename listeners with new
         * ones tied to this row's widgets.
         */
        public void bind(String fileName, long fileTimestamp) {
            this.fileName = fileName;
            this.timestamp = fileTimestamp;

            final TextView titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            final TextView dateView = (TextView) itemView.findViewById(R.id.exportedDateTextView);
            final ImageButton editButton = (ImageButton) itemView.findViewById(R.id.editExportName);
            final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.exportedCheckBox);
            // Shown in place of the date if formatting throws.
            String d = "-";
            try {
                Date date = new Date(timestamp);
                // Uses the device's default locale and time zone, so month names and hours follow
                // device settings.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                d = sdf.format(date);
            } catch(Exception e) {
                e.printStackTrace();
            }

            titleView.setText(fileName);
            dateView.setText(context.getString(R.string.exported_on) + " " + d);

            // Listeners read the name from these tags, so a rename only has to update the tags;
            // they are set before setChecked so that any listener left from an earlier bind acts
            // on this row's name.
            checkBox.setTag(fileName);
            editButton.setTag(fileName);

            // Restores the checkbox from the shared selection, since the reused view may show an
            // earlier state.
            if (selection.getSelectedFiles().contains(fileName)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The contains check keeps a name from being added twice when the box is
                    // checked again.
                    if (!selection.getSelectedFiles().contains(checkBox.getTag())) {
                        selection.getSelectedFiles().add(checkBox.getTag().toString());
                    }
                } else {
                    // Unchecking drops the name from the selection; nothing happens if it is not
                    // there.
                    if (selection.getSelectedFiles().contains(checkBox.getTag())) {
                        selection.getSelectedFiles().remove(checkBox.getTag());
                    }
                }
                }
            });

            // Set action for Rename button
            editButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Tints the background while a finger is down and removes the tint on release
                    // or cancel.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();

                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ((ImageButton) view).getBackground().clearColorFilter();
                            view.invalidate();

                            break;
                    }

                    // The detector sees every event, including the down and up handled above, and
                    // a true result opens the rename dialog.
                    if(gestureDetector.onTouchEvent(motionEvent)){
                        final Dialog dialog = new Dialog(context);
                        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        dialog.setContentView(R.layout.rename_file_dialog);

                        Button renameButton = (Button) dialog.findViewById(R.id.renameButton);
                        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
                        final EditText newNameEditText = (EditText) dialog.findViewById(R.id.newNameEditText);

                        // Set current file name as default
                        newNameEditText.setText(editButton.getTag().toString());

                        // Action for Dialog Cancel button
                        cancelButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent e) {
                                switch (e.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();

                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();

                                        break;
                                }

                                // A tap on Cancel hides the keyboard and closes the dialog without
                                // touching the file.
                                if (gestureDetector.onTouchEvent(e)) {
                                    ((HistoryActivity) context).hideSoftKeyboard(cancelButton);
                                    if (dialog.isShowing()) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FileLogger.error(TAG, "Error dismissing Dialog");
                                        }
                                    }
                                }

                                // Returning true consumes every event, so the button's own click
                                // handling never runs and only the detector decides what counts as
                                // a tap.
                                return true;
                            }
                        });

                        // Action for Dialog Rename button
                        renameButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent e) {
                                switch (e.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();

                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();

                                        break;
                                }

                                if (gestureDetector.onTouchEvent(e)) {
                                    String newName = newNameEditText.getText().toString();

                                    // The extension is the text after the last dot of the current
                                    // name: "run1.csv" gives ".csv", and a name with no dot gives
                                    // "", which every new name already ends with.
                                    String[] fileNameTokens = editButton.getTag().toString().split("\\.");
                                    String fileExtension = "";

                                    if (fileNameTokens.length > 1) {
                                        fileExtension = "." + fileNameTokens[fileNameTokens.length - 1];
                                    }

                                    // The extension is appended unless already typed: "run2"
                                    // becomes "run2.csv", while "run2.csv" stays as is.
                                    if (!newName.endsWith(fileExtension)) {
                                        newName += fileExtension;
                                    }

                                    // Rejects a blank name, including one that is only the
                                    // extension after the append step: an empty field becomes
                                    // ".csv", which equals the extension.
                                    if (!"".equals(newName) && !newName.equals(fileExtension)) {
                                        // Rename the file only if the new name is not already used
                                        if (!fileNames.contains(newName)) {
                                            try {
                                                // Paths are built by plain concatenation with no
                                                // separator added here, and the old name comes from
                                                // the tag so that an earlier rename is followed.
                                                File selectedFile = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME + editButton.getTag());
                                                File newFile = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME + newName);

                                                boolean fileRenamed = false;
                                                // renameTo is only tried when the old file and its
                                                // folder exist, and it reports failure by returning
                                                // false rather than throwing, so both cases reach
                                                // the error toast below.
                                                if (selectedFile.getParentFile().exists() && selectedFile.exists()) {
                                                    if (selectedFile.renameTo(newFile)) {
                                                        fileRenamed = true;
                                                    }
                                                }

                                                if (!fileRenamed) {
                                                    Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // Looks up the old name through the tag; fileDates
                                                    // is not touched, so the row keeps its export time.
                                                    int index = fileNames.indexOf(editButton.getTag());
                                                    if (index >= 0) {
                                                        // Update the file list
                                                        fileNames.set(index, newName);
                                                    }

                                                    // Update the dataset item
                                                    titleView.setText(newName);

                                                    // Carry a selected entry over to the new name
                                                    if (selection.getSelectedFiles().remove(editButton.getTag())) {
                                                        // remove returns true only if the old name was
                                                        // selected, so the new name is added only then and
                                                        // unselected files stay unselected.
                                                        selection.getSelectedFiles().add(newName);
                                                    }

                                                    // Update tags
                                                    checkBox.setTag(newName);
                                                    editButton.setTag(newName);

                                                    Toast.makeText(context, R.string.file_renamed, Toast.LENGTH_SHORT).show();
                                                }

                                                // Hide keyboard and close the dialog
                                                ((HistoryActivity) context).hideSoftKeyboard(cancelButton);
                                                // Reached after both a failed and a successful
                                                // rename, so the dialog closes either way.
                                                if (dialog.isShowing()) {
                                                    try {
                                                        dialog.dismiss();
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        FileLogger.error(TAG, "Error dismissing Dialog");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Any exception while renaming shows the error toast
                                                // and leaves the dialog open for another try.
                                                Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // Reached when the name is already in fileNames,
                                            // including an unchanged name such as "run1.csv" kept
                                            // as "run1.csv"; the match is exact and
                                            // case-sensitive, and the dialog stays open.
                                            Toast.makeText(context, R.string.sample_name_already_used, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Shown for an empty name or one that is only the
                                        // extension; the dialog stays open.
                                        Toast.makeText(context, R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                return true;
                            }
                        });

                        // Back presses and outside touches cannot close the dialog, so it closes
                        // only through Cancel or a rename attempt that gets past the name checks.
                        dialog.setCancelable(false);

                        try {
                            // A failure to show is only logged, leaving no dialog on screen.
                            dialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FileLogger.error(TAG, "Error showing AlertDialog.");
                        }
                    }

                    // Consumes every event on the edit button, as the dialog buttons do, so the
                    // detector alone decides when a touch opens the dialog.
                    return true;
                }
            });
        }
    }
}
