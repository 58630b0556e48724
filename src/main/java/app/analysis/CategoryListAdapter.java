/*
 * Shows analysis categories in a RecyclerView, one inflated row per descriptor with its name,
 * description, extra info and an image picked by the descriptor's internal id. onCreateViewHolder
 * builds a holder whose touch listener is set once, and onBindViewHolder hands the descriptor to
 * the holder's bind, which stores it for that listener to read later. Pressing a row tints its
 * background until release or cancel. When the gesture detector reports a tap on a row whose id is
 * not -1, a background task shows a non-cancelable progress dialog and, for ids other than 0 and
 * 1, starts the experiments list activity with the id in its extras.
 */
package app.analysis;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExperimentsListActivity;
import com.calrerio.braneno.model.AnalysisCategoryDescriptor;

import java.util.ArrayList;

/**
 * Every holder is an inner class instance, so it reaches this adapter's context directly.
 */
public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.CategoryViewHolder> {

    /** The categories. */
    private ArrayList<AnalysisCategoryDescriptor> categories;

    /** context */
    private Context context;

    /**
     * Instantiates a new analysis categories list adapter.
     * 
     * @param context
     *            the context
     * @param categories
     *            the categories
     */
    public CategoryListAdapter(final Context context,
                               final ArrayList<AnalysisCategoryDescriptor> categories) {
        super();
        // The list is stored by reference, so later changes by the caller reach getItemCount and
        // onBindViewHolder without a copy.
        this.categories = categories;
        // Holders use this context for their gesture detectors, the progress dialog, the string
        // lookup and startActivity, so it must be one that can show a dialog.
        this.context = context;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder viewHolder, int position) {
        final AnalysisCategoryDescriptor category = categories.get(position);
        // bind ignores a null entry, so that row keeps whatever descriptor and texts it already
        // had.
        viewHolder.bind(category);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        final View view = inflater.inflate(R.layout.analysis_category_element, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so row 3 has id 3 whatever category sits there.
        return position;
    }

    @Override
    public int getItemViewType(int index) {
        // Each position is its own view type, so a holder is only reused for the same position;
        // five categories give five types.
        return index;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * The category view holder.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        /** The row view. */
        private View rowView;

        /** The category. */
        private AnalysisCategoryDescriptor descriptor;

        /** The gesture detector. */
        private GestureDetector gestureDetector;

        /**
         * Instantiates a new analysis category view holder.
         * 
         * @param rowView
         *            the row view
         */
        public CategoryViewHolder(final View rowView) {
            super(rowView);
            this.rowView = rowView;
            // The row's touch listener feeds every event to this detector, and its answer alone
            // decides whether the row counts as tapped.
            gestureDetector = new GestureDetector(context, new SingleTapListener());
            rowView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The tint stays through any move events and is cleared only on
                            // release or cancel.
                            v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    // Events reach the detector after the tint step, whatever their action.
                    if (gestureDetector.onTouchEvent(event)) {

                        // -1 marks a category that opens nothing
                        if(descriptor.getInternalId() != -1){

                            // onPreExecute and onPostExecute run on the main thread around
                            // doInBackground, so the dialog is shown before and dismissed after
                            // the work.
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                                private ProgressDialog progressDialog;

                                @Override
                                protected void onPreExecute() {
                                    progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                                    progressDialog.setMessage(context.getString(R.string.please_wait));
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);

                                    // A freshly built dialog is not yet showing, so this check
                                    // always passes here.
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Ids 0 and 1 get past the -1 check above but open nothing:
                                    // the dialog appears and is dismissed straight away.
                                    if(descriptor.getInternalId() != 1 && descriptor.getInternalId() != 0) {
                                        final Intent openExperimentsExplorer = new Intent(context, ExperimentsListActivity.class);
                                        Bundle mBundle = new Bundle();

                                        // The id travels under the key categoryInternalId, so any
                                        // reader must use the same string.
                                        mBundle.putInt("categoryInternalId", descriptor.getInternalId());

                                        FileLogger.debug("AnalysisCategoryViewHol","Category internal id is " + descriptor.getInternalId());

                                        openExperimentsExplorer.putExtras(mBundle);
                                        context.startActivity(openExperimentsExplorer);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    progressDialog.dismiss();
                                }

                            };
                            task.execute();



                        }
                    }
                    // Returning true consumes every event, including ACTION_DOWN, which keeps the
                    // later move, up and cancel events coming to this row.
                    return true;
                }
            });
        }

        /**
         * Bind data to layout
         * @param analysisCategory
         */
        public void bind(final AnalysisCategoryDescriptor analysisCategory) {
            // A null descriptor is skipped, leaving the previous descriptor in place for the touch
            // listener.
            if(analysisCategory != null) {

                this.descriptor = analysisCategory;

                final TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
                final TextView subTitleTextView = (TextView) rowView.findViewById(R.id.subTitleTextView);
                final TextView additionalInfoTextView = (TextView) rowView.findViewById(R.id.additionalInfoTextView);

                titleTextView.setText(analysisCategory.getName());
                subTitleTextView.setText(analysisCategory.getDescription());
                additionalInfoTextView.setText(analysisCategory.getAdditionalInfo());

                ImageView mImageView = (ImageView) rowView.findViewById(R.id.categoryImageView);

                // The checks are separate ifs on one id, so at most one matches; an id outside 0
                // to 5 sets no image and the layout's image stays.
                if(analysisCategory.getInternalId() == 1){

                    mImageView.setImageResource(R.drawable.default_note_image);

                }
                if(analysisCategory.getInternalId() == 0){

                    mImageView.setImageResource(R.drawable.pipetta_calrerio);

                }

                if(analysisCategory.getInternalId() == 2){

                    mImageView.setImageResource(R.drawable.vino_list);

                }

                if(analysisCategory.getInternalId() == 3){

                    mImageView.setImageResource(R.drawable.olio_list);

                }

                if(analysisCategory.getInternalId() == 4){

                    mImageView.setImageResource(R.drawable.birra_list);

                }

                if(analysisCategory.getInternalId() == 5){

                    mImageView.setImageResource(R.drawable.ic_cuvetta_store);
                }



            }
        }
    }


}
